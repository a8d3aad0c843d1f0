package com.mitafen.business.view.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.os.CountDownTimer
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.ScanCodePresenter
import com.mitafen.business.view.base.BaseActivity
import com.liuchang.qrcode.CaptureHandler
import com.liuchang.qrcode.DataCallback
import com.liuchang.qrcode.camera.CameraManager
import kotlinx.android.synthetic.main.activity_scan_code.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.startActivity

class ScanCodeActivity : BaseActivity(), SurfaceHolder.Callback, DataCallback {
    override val layout: Int = R.layout.activity_scan_code
    override val mPresenter = ScanCodePresenter(this)
    private var handler: CaptureHandler<ScanCodeActivity>? = null
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether it can
     * open the camera at once.
     */
    private var hasSurface = false
    private lateinit var cameraManager: CameraManager

    override fun initData() {

    }

    override fun initView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        toolbar.backgroundColor = Color.TRANSPARENT
        toInputCode.onClickNoRepeat { startActivity<InputCodeActivity>() }
        rightTxt.text = getString(R.string.ticket_history)
        rightTxt.onClickNoRepeat { startActivity<CouponHistoryActivity>() }
        tips.text = "放入框内，自动扫描"
        tipsLayout.visibility = View.GONE
        tips.visibility = View.VISIBLE
        countDown.start()
    }

    override fun onResume() {
        super.onResume()
        // A new CameraManager is built on every resume because onPause closes the driver, and the
        // viewfinder must receive it before the camera opens.
        cameraManager = CameraManager(this)

        viewfinder.setCameraManager(cameraManager)
        val surfaceHolder = surfaceView.holder

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore surfaceCreated() won't be called,
            // so initialize the camera here.
            initCamera(surfaceHolder)
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // The handler is quit before the driver closes and is then cleared, so initCamera builds a
        // fresh one on the next resume.
        if (handler != null) {
            handler!!.quitSynchronously()
            handler = null
        }
        cameraManager.closeDriver()

        // If the surface never arrived, the pending callback is dropped here; onResume registers
        // it again.
        if (!hasSurface) {
            surfaceView.holder.removeCallback(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        countDown.cancel()
    }


    /**
     * False while the error dialog is open, so further decodes are ignored; the dialog's OK button
     * sets it back and asks the handler for another preview frame.
     */
    private var canScan = true

    private fun showDialog() {
        canScan = false
        alert("请扫描支持的二维码类型", "无法识别") {
            positiveButton(android.R.string.ok) {
                canScan = true
                handler!!.requestPreview()
            }
            setCancelable(false)
        }.show()
    }


    private fun initCamera(surfaceHolder: SurfaceHolder) {
        // Returns early when the camera is already open, so a second call from onResume or
        // surfaceCreated does not reopen the driver.
        if (cameraManager.isOpen()) {
            return
        }
        cameraManager.openDriver(surfaceHolder)
        if (handler == null) {
            handler = CaptureHandler(this, null, null, null, cameraManager)
        }
    }


    override fun handleDecode(result: String, bitmap: Bitmap?) {
        if (!canScan) return

        if (result.startsWith("SDai://")) {
            // The part after '=' holds "type/id"
            val data = result.substring(result.indexOf("=") + 1)
            val list = data.split("/")
            if (list.size < 2) {
                showDialog()
                return
            }
            val type = list[0]
            val id = list[1]

            // The first lambda gets the looked-up data and passes it as the "DATA" extra. The
            // second handles failure by showing the same dialog as an unreadable code.
            mPresenter.getCodeInfo(type, id, {
                startActivity<CouponDetailActivity>("DATA" to it)
            }, {
                showDialog()
            })

        } else {
            showDialog()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        hasSurface = false
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        if (!hasSurface) {
            hasSurface = true
            initCamera(holder!!)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {

    }

    companion object {
        const val AllTime = 4000L
        const val CountDownInterval = 1000L
    }

    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            tipsLayout.visibility = View.VISIBLE
            tips.visibility = View.GONE
        }

        override fun onTick(millisUntilFinished: Long) {
            // With 1000 ms ticks over 4000 ms, the hint changes on the tick where the remaining
            // time divided by 1000 (integer division) equals 1, i.e. with 1000 to 1999 ms left.
            if (millisUntilFinished / CountDownInterval == 1L) {
                tips.text = "请对准二维码，耐心等待"
            }
        }
    }

    /**
     * Lazy, so the timer is built on first use in initView. Cancelling it in onDestroy stops
     * onFinish from changing views after the activity ends.
     */
    private val countDown by lazy { MyCountDownTimer(AllTime, CountDownInterval) }
}
