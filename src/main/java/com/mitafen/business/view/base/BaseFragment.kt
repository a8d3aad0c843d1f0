/*
 * Fragment counterpart of the base activity. It inflates the subclass's layout, then calls
 * initView and initData once the view exists. It offers the same loading dialog, toast, keyboard
 * and login helpers through the host activity. Analytics records page start and end under the host
 * activity's class name, and detaching destroys the presenter.
 */
package com.mitafen.business.view.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.utils.ToastUtils
import com.mitafen.business.view.activity.MainActivity
import com.umeng.analytics.MobclickAgent
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

abstract class BaseFragment : Fragment(),BaseView{

    abstract val mPresenter : BasePresenter?
    private var progressDialog : Dialog? = null
    protected abstract val layout: Int
    abstract fun initData()
    abstract fun initView()
    private val imm: InputMethodManager by lazy {
        // Lazy, so the host activity is read on first use; using it while detached throws because
        // of the non-null assertion.
        activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(layout,null)

    /**
     * Returns the inflated view, or throws when no view exists, for example before onCreateView
     * has run.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs after onCreateView returns, so the views in the layout can be found; initView comes
        // first so that initData can fill them.
        initView()
        initData()
    }

    /**
     * 显示数据加载进度条
     */
    override fun showLoading() {
        val ac = activity
        val builder = AlertDialog.Builder(ac)
        val view = View.inflate(activity, R.layout.toast_login,null)
        val title_text = view.findViewById<TextView>(R.id.text)
        title_text.text = getString(R.string.loading)
        val anim = AnimationUtils.loadAnimation(activity, R.anim.loading)
        val loading = view.findViewById<ImageView>(R.id.loading)
        loading.startAnimation(anim)
        builder.setView(view)
        // A dialog still showing from an earlier call is dismissed, so none is left without a hide.
        progressDialog?.dismiss()
        progressDialog = builder.create()
        progressDialog!!.show()
        progressDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val window = progressDialog!!.window!!
        val attributes = window.attributes
        // The fragment itself is not a Context, so the 120 by 80 dp size is converted with the
        // host activity's density.
        attributes.width = ac.dip(120)
        attributes.height = ac.dip(80)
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
        ToastUtils.show(activity, message)
    }

    /**
     * 自动弹出输入框
     */
    fun showInput(view: EditText) {
        // Posting waits until the view is attached, when the input method can accept the request.
        view.post { imm.showSoftInput(view, 0) }
    }

    /**
     * 隐藏输入框
     */
    protected fun hideInput(view: EditText) {
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * 跳转登录
     */
    override fun toLogin(){
        // Starts MainActivity from the host activity with the same DATA extra as the activity
        // version.
        activity.startActivity<MainActivity>("DATA" to "LOGIN_WITH_CONFIRM")
    }

    /**
     * 📊友盟统计页面开始
     */
    override fun onResume() {
        super.onResume()
        // The page key is the host activity's class name, so all fragments in one activity report
        // under the same name; onPause ends the page with that key.
        MobclickAgent.onPageStart(activity!!::class.java.simpleName)
    }

    /**
     * 📊友盟统计页面结束
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(activity!!::class.java.simpleName)
    }

    /**
     * 销毁Presenter
     */
    override fun onDetach() {
        super.onDetach()
        mPresenter?.destroy()
        // The destroyed presenter will not hide the loading dialog any more.
        hideLoading()
    }
}
