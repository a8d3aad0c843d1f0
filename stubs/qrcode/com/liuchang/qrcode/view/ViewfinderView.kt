// Stand-in for the QR scanner's viewfinder view (camera preview overlay): only what this app calls.
package com.liuchang.qrcode.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.liuchang.qrcode.camera.CameraManager

class ViewfinderView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var cameraManager: CameraManager? = null

    fun setCameraManager(cameraManager: CameraManager) {
        this.cameraManager = cameraManager
    }
}
