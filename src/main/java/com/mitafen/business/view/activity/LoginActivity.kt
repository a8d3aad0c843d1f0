/*
 * Runs the login flow as fragments in the content container. initView adds the login fragment
 * first. toBindPhone and toChooseRole then stack another fragment on top and hide the login one,
 * so Back pops that transaction and shows login again. setToken and getUserInfo each make a
 * presenter request; on success they save user info, open MainActivity and finish this activity.
 * The companion holds the fragment tags, the code length and countdown timings.
 */
package com.mitafen.business.view.activity

import android.support.v4.app.FragmentTransaction
import com.mitafen.business.R
import com.mitafen.business.presenter.LoginPresenter
import com.mitafen.business.view.base.BaseActivity
import com.mitafen.business.view.fragment.BindPhoneFragment
import com.mitafen.business.view.fragment.ChooseRoleFragment
import com.mitafen.business.view.fragment.LoginFragment
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity() {
    companion object {
        const val BindPhone = "BIND_PHONE"
        const val ChooseRole = "CHOOSE_ROLE"
        const val Login = "LOGIN"

        // 验证码长度
        const val VerificationCodeLength = 4

        // 获取验证码的倒计时
        // 倒计时总时间
        const val CountDown: Long = 60 * 1000
        // 倒计时时间间隔
        const val CountDownInterval: Long = 1 * 1000
        // 获取验证码成功后,延时进行计时
        const val DelayToCountDown: Long = 2 * 1000
    }

    override val layout = R.layout.activity_login
    override val mPresenter = LoginPresenter(this)
    // 登录页
    private val loginFragment: LoginFragment by lazy { LoginFragment() }

    override fun initView() {
        // 添加登录的 Fragment
        supportFragmentManager.beginTransaction()
                .add(content.id, loginFragment, Login)
                .commit()
    }

    override fun initData() {
    }

    fun toBindPhone() {
        // 跳转到 "绑定手机号"
        supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).apply {
                    // The new fragment is added rather than replacing the login one, so the login
                    // fragment stays alive while hidden. The back-stack entry undoes both the add
                    // and the hide together.
                    add(content.id, BindPhoneFragment(), BindPhone)
                    addToBackStack(null)
                    hide(loginFragment)
                }.commit()
    }

    fun toChooseRole() {
        // 跳转到 "选择角色"
        supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).apply {
                    add(content.id, ChooseRoleFragment(), ChooseRole)
                    addToBackStack(null)
                    hide(loginFragment)
                }.commit()
    }

    fun setToken() {
        // 请求数据, 进入主界面
        mPresenter.setToken(
                {
                    // User info is saved before MainActivity starts. The failure lambda is empty,
                    // so on error the user stays on the current fragment.
                    mPresenter.saveUserInfo()
                    startActivity<MainActivity>()
                    finish()
                }, {})
    }

    fun getUserInfo() {
        // 请求数据, 进入主界面
        mPresenter.getUserInfo(
                {
                    mPresenter.saveUserInfo()
                    startActivity<MainActivity>()
                    finish()
                }, {})
    }
}
