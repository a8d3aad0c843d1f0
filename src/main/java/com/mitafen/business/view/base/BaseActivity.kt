/*
 * Base for screens under a view contract. On a fresh start it makes the status bar transparent,
 * inflates the subclass's layout, locks portrait, calls initView, wires an optional back button
 * and then calls initData. When the system recreates the screen from saved state, it instead
 * restarts the app at the splash screen in a new task. It also owns a single loading dialog,
 * soft-keyboard helpers and analytics hooks, and it destroys the presenter on teardown.
 */
package com.mitafen.business.view.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.utils.ToastUtils
import com.mitafen.business.view.activity.MainActivity
import com.mitafen.business.view.activity.SplashActivity
import com.umeng.analytics.MobclickAgent
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

abstract class BaseActivity : AppCompatActivity(), BaseView {

    abstract val mPresenter: BasePresenter?
    private var progressDialog: Dialog? = null
    protected abstract val layout: Int
    abstract fun initData()
    abstract fun initView()
    private val imm: InputMethodManager by lazy {
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 21 the content is laid out behind a transparent status bar; the bar background
        // flag is needed for the status bar color to take effect.
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        // A non-null bundle means the system recreated this screen; rather than restore it, the
        // else branch shows a plain white view and restarts from the splash screen, so initView
        // and initData run only on fresh starts.
        if (savedInstanceState == null) {
            setContentView(layout)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // initView runs after setContentView so subclasses can look up their views; the back
            // button is found by id with a safe cast, so layouts without it are simply skipped.
            initView()
            (findViewById(R.id.left_back) as? TextView)?.onClickNoRepeat { onBackClicked() }
            initData()
        } else {
            val bg_layout = View(this)
            bg_layout.setBackgroundColor(Color.WHITE)
            setContentView(bg_layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val intent = Intent(this, SplashActivity::class.java)
            // CLEAR_TASK with NEW_TASK removes every activity in the task before the splash screen
            // starts, and finish() then ends this one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }


    /**
     * The default back action closes this screen; subclasses override it to change what the back
     * button does.
     */
    open fun onBackClicked() {
        finish()
    }

    /**
     * 跳转登录
     */
    override fun toLogin() {
        // Opens MainActivity with the extra DATA set to LOGIN_WITH_CONFIRM.
        startActivity<MainActivity>("DATA" to "LOGIN_WITH_CONFIRM")
    }

    /**
     * 显示数据加载进度条
     */
    override fun showLoading() {
        // An earlier dialog is dismissed first, so only one is tracked and a single hideLoading
        // removes it.
        progressDialog?.dismiss()
        val builder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.toast_login, null)
        val title_text = view.findViewById<TextView>(R.id.text)
        title_text.text = getString(R.string.loading)
        val anim = AnimationUtils.loadAnimation(this, R.anim.loading)
        val loading = view.findViewById<ImageView>(R.id.loading)
        loading.startAnimation(anim)
        builder.setView(view)
        progressDialog = builder.create()
        progressDialog!!.show()
        // The dialog window exists only after show() has run, so its background and its 120 by 80
        // dp size are set afterwards; dip converts dp to pixels for the screen density.
        progressDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val window = progressDialog!!.window!!
        val attributes = window.attributes
        attributes.width = dip(120)
        attributes.height = dip(80)
        window.attributes = attributes
    }


    /**
     * 隐藏数据加载进度条
     */
    override fun hideLoading() {
        progressDialog?.dismiss()
    }

    /**
     * 页面切换显示Toast
     */
    override fun showMessage(message: String) {
        ToastUtils.show(this, message)
    }

    /**
     * 自动弹出输入框
     */
    fun showInput(view: EditText) {
        // Posting waits until the view is attached and laid out, when the input method can take
        // the request.
        view.post { imm.showSoftInput(view, 0) }
    }

    /**
     * 隐藏输入框
     */
    protected fun hideInput(view: EditText) {
        // Uses the field's window token, so the field must be attached to a window for the
        // keyboard to close.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * 📊友盟统计
     */
    override fun onResume() {
        super.onResume()
        // Paired with onPause, so the analytics agent can measure the time spent on this screen.
        MobclickAgent.onResume(this)
    }

    /**
     * 📊友盟统计
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * 销毁Presenter
     */
    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed so it does not outlive the activity window, and then the
        // presenter is released.
        progressDialog?.dismiss()
        mPresenter?.destroy()
    }
}
