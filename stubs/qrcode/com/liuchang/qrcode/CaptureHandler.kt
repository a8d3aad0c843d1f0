// Stand-in for com.liuchang.qrcode.CaptureHandler (QR scanner): a decoded text reaches the callback while previewing.
package com.liuchang.qrcode

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.liuchang.qrcode.camera.CameraManager

class CaptureHandler<T : DataCallback>(
    private val callback: T,
    decodeFormats: Collection<*>?,
    hints: Map<*, *>?,
    characterSet: String?,
    private val cameraManager: CameraManager
) : Handler(Looper.getMainLooper()) {
    private var previewing = true

    init {
        current = this
    }

    /** What the camera does on a successful decode: [text] goes to the callback on the main thread. */
    fun decode(text: String) {
        obtainMessage(DECODE_SUCCEEDED, text).sendToTarget()
    }

    override fun handleMessage(msg: Message) {
        if (msg.what == DECODE_SUCCEEDED && previewing) {
            previewing = false
            callback.handleDecode(msg.obj as String, null)
        }
    }

    /** Decoding resumes after a decode. */
    fun requestPreview() {
        previewing = true
    }

    fun quitSynchronously() {
        previewing = false
        removeMessages(DECODE_SUCCEEDED)
        if (current === this) current = null
    }

    companion object {
        const val DECODE_SUCCEEDED = 1

        /** The latest handler still in use; a run feeds it a scanned text with decode(). */
        var current: CaptureHandler<*>? = null
            private set
    }
}
