/*
 * Launch screen that first asks the presenter for an update. When there is one, it shows the
 * description, downloads the APK and installs it. When the update or download call takes its
 * second callback, toNext routes by login state. With no stored userId, toNext opens login.
 * Otherwise it refreshes the user info, saves it and opens the main screen.
 */
package com.mitafen.business.view.activity

import android.view.View
import com.mitafen.business.R
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.SplashPresenter
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_splash.*
import org.jetbrains.anko.startActivity
import java.io.File

/**
 * 启动页：检查新版本，有则下载并安装；否则刷新已登录用户的信息进入主页，未登录进入登录页
 */
class SplashActivity : BaseActivity() {
    override val layout: Int = R.layout.activity_splash

    override val mPresenter = SplashPresenter(this)

    override fun initView() {
    }

    override fun initData() {
        mPresenter.update({ update ->
            describe.visibility = View.VISIBLE
            describe.text = update.describe
            mPresenter.download(update.downloadUrl, { body ->
                val file = File(externalCacheDir ?: cacheDir, "update.apk")
                // 响应体是流式的，写文件不放在主线程
                Thread {
                    // Copies the response stream into externalCacheDir, or cacheDir when that is
                    // null, closing both streams even on error. Installing is then posted back to
                    // the UI thread.
                    body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                    runOnUiThread { SystemUtils.installApk(file, this) }
                }.start()
            }, { toNext() })
        }, { toNext() })
    }

    private fun toNext() {
        if (UserInfo.userId.isEmpty()) {
            startActivity<LoginActivity>()
            finish()
        } else {
            // 失败时提示已由 presenter 给出，登录过期（403）由 toLogin 跳转登录
            mPresenter.getUserInfo({
                mPresenter.saveUserInfo()
                startActivity<MainActivity>()
                finish()
            }, { finish() })
        }
    }
}
