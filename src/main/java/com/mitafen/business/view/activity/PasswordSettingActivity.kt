/*
 * Settings screen that sends taps to the login-password or pay-password flows and shows whether a
 * pay password exists, reading both from UserInfo.
 */
package com.mitafen.business.view.activity

import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_password_setting.*
import org.jetbrains.anko.startActivity

class PasswordSettingActivity : BaseActivity() {
    override val mPresenter: BasePresenter? = null
    override val layout: Int = R.layout.activity_password_setting
    override fun initData() {

    }

    override fun initView() {
        titleTxt.text = "密码设置"
        changeLoginPassword.onClickNoRepeat {
            startActivity<ChangePasswordActivity>()
        }
        changPayPassword.onClickNoRepeat {
            // Phone validation is forced when no pay password exists or the change chance count is
            // below 1 (e.g. 0); otherwise the user picks a change method.
            if (UserInfo.hasPayPass == 0 || UserInfo.changePayPasswordChance < 1)
                startActivity<ValidatePhoneActivity>()
            else startActivity<ChangePayPasswordWayActivity>()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, not once in initView, so the label updates after returning from a
        // flow that sets the pay password.
        passwordState.text = if (UserInfo.hasPayPass == 0) "未设置" else ""
    }
}
