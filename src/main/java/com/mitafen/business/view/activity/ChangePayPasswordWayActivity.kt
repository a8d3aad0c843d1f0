/*
 * Lets the user choose how to reset the pay password: yes opens ValidatePayPasswordActivity and no
 * opens ValidatePhoneActivity. Both calls finish this screen, so going back skips the choice. No
 * presenter is used, and initData shows the stored user name.
 */
package com.mitafen.business.view.activity

import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_change_pay_password_way.*
import org.jetbrains.anko.startActivity

class ChangePayPasswordWayActivity : BaseActivity() {
    override val layout: Int = R.layout.activity_change_pay_password_way

    override val mPresenter: BasePresenter? = null

    override fun initView() {
        titleTxt.text = "支付密码重置方式"
        yes.onClickNoRepeat {
            startActivity<ValidatePayPasswordActivity>()
            finish()
        }
        no.onClickNoRepeat {
            startActivity<ValidatePhoneActivity>()
            finish()
        }
    }

    override fun initData() {
        username.text = UserInfo.userName
    }
}
