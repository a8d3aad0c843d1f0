// Stand-in for com.liuchang.qrcode.camera.CameraManager (camera device): open/close state only.
package com.liuchang.qrcode.camera

import android.content.Context
import android.view.SurfaceHolder

class CameraManager(context: Context) {
    private var open = false

    fun openDriver(holder: SurfaceHolder) {
        open = true
    }

    fun isOpen(): Boolean = open

    fun closeDriver() {
        open = false
    }
}
