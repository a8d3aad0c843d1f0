/*
 * Shows the signed-in account: the header icon and type label are chosen from UserInfo.groupId,
 * and the name is set in initData. The phone number is re-read in onResume, so a change to
 * UserInfo.mobile made while away shows on return. Buttons open the password and phone screens. A
 * successful logout opens MainActivity with the Login tag under "DATA".
 */
package com.mitafen.business.view.activity

import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.MyAccountPresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_my_account.*
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity

class MyAccountActivity : BaseActivity() {
    override val layout = R.layout.activity_my_account
    override val mPresenter = MyAccountPresenter(this)

    override fun initView() {
        titleTxt.text = "我的账号"
        // Group ids "1" to "5" map to dealer, shop, maker, craftsman and supplier. Any other
        // value, null included, leaves the layout's default icon and label.
        when (UserInfo.groupId) {
            "1" -> {
                head.imageResource = R.mipmap.jing_xiao
                type.text = "经销商账号"
            }
            "2" -> {
                head.imageResource = R.mipmap.dian_pu
                type.text = "店铺账号"
            }
            "3" -> {
                head.imageResource = R.mipmap.chuang_ke
                type.text = "创客账号"
            }
            "4" -> {
                head.imageResource = R.mipmap.yi_ren
                type.text = "手艺人账号"
            }
            "5" -> {
                head.imageResource = R.mipmap.gong_ying
                type.text = "供应商账号"
            }
        }
        logout.onClickNoRepeat {
            mPresenter.logout({
                startActivity<MainActivity>("DATA" to LoginActivity.Login)
            }, {})
        }
        changPassword.onClickNoRepeat {
            startActivity<PasswordSettingActivity>()
        }
        changePhone.onClickNoRepeat {
            startActivity<ChangePhoneActivity>()
        }
    }

    override fun initData() {
        name.text = UserInfo.name
    }

    override fun onResume() {
        super.onResume()
        phone.text = UserInfo.mobile
    }
}
