/*
 * Lets the user set a payment password. The complete button is enabled only while the field holds
 * exactly PasswordLength characters. Clicking it sends the text through the presenter, and on
 * success a dialog that cannot be cancelled closes the activity.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.SetPayPasswordPresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_set_pay_password.*
import org.jetbrains.anko.alert

class SetPayPasswordActivity : BaseActivity() {
    override val layout: Int = R.layout.activity_set_pay_password
    override fun initView() {
        titleTxt.text = "设置支付密码"
        password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit: with 5 characters the button is disabled, and with 6 it
                // is enabled.
                complete.isEnabled = password.length() == PasswordLength
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Posting defers showInput until the field is attached to the window.
        password.post { showInput(password) }
        complete.onClickNoRepeat {
            // The failure callback is empty, so the screen stays open and unchanged.
            mPresenter.setPassword(password.text.toString(), {
                alert("支付密码设置成功") {
                    positiveButton("我知道了") { finish() }
                    // With cancel turned off, the button's finish() is the only way to leave the
                    // dialog.
                    isCancelable = false
                }.show()
            }, {

            })
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        username.text = "请为帐号${UserInfo.userName}"
    }

    override val mPresenter: SetPayPasswordPresenter = SetPayPasswordPresenter(this)

    companion object {
        const val PasswordLength = 6
    }

}
