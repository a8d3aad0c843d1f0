/*
 * Collects an old and a new password in two fields. Each field has a show/hide toggle and a clear
 * button that appear only while it holds text. Both text watchers recompute whether the complete
 * button is enabled, which needs the length of both fields to fall within the companion bounds.
 * Pressing complete reads both fields and passes them to the presenter, which closes the screen
 * through its first callback. Showing or masking works by swapping the field's input type, and the
 * toggle view's selected state serves as the flag.
 */
package com.mitafen.business.view.activity

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.ChangePasswordPresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : BaseActivity() {
    override val layout: Int = R.layout.activity_change_password

    override val mPresenter: ChangePasswordPresenter = ChangePasswordPresenter(this)

    override fun initData() {
    }

    override fun initView() {
        titleTxt.text = "修改密码"
        oldPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Enablement is recomputed from both fields on every change, so an 8-character old
                // password with a 5-character new one keeps the button disabled until the new
                // field reaches 6.
                complete.isEnabled = checkLoginStateInPassword()
                if (s.toString().isNotEmpty()) {
                    watchOne.visibility = View.VISIBLE
                    clearOne.visibility = View.VISIBLE
                } else {
                    watchOne.visibility = View.GONE
                    clearOne.visibility = View.GONE
                    // Clearing the selected state when the field empties means the next text typed
                    // starts masked again.
                    watchOne.isSelected = false
                    setPasswordVisible(oldPassword, watchOne.isSelected)
                }
            }
        })
        clearOne.onClickNoRepeat {
            oldPassword.setText("")
            oldPassword.requestFocus()
        }
        watchOne.onClickNoRepeat {
            // The selected state is the only record of whether this field is currently shown in
            // plain text.
            watchOne.isSelected = !watchOne.isSelected
            setPasswordVisible(oldPassword, watchOne.isSelected)
        }
        newPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                complete.isEnabled = checkLoginStateInPassword()
                if (s.toString().isNotEmpty()) {
                    watchTwo.visibility = View.VISIBLE
                    clearTwo.visibility = View.VISIBLE
                } else {
                    watchTwo.visibility = View.GONE
                    clearTwo.visibility = View.GONE
                    watchTwo.isSelected = false
                    setPasswordVisible(newPassword, watchTwo.isSelected)
                }
            }
        })
        clearTwo.onClickNoRepeat {
            newPassword.setText("")
            newPassword.requestFocus()
        }
        watchTwo.onClickNoRepeat {
            watchTwo.isSelected = !watchTwo.isSelected
            setPasswordVisible(newPassword, watchTwo.isSelected)
        }
        complete.onClickNoRepeat {
            val newPassword = newPassword.text.toString()
            val oldPassword = oldPassword.text.toString()
            // The new password goes before the old one in this call, and the screen closes only
            // when the presenter invokes the first lambda.
            mPresenter.changePassword(newPassword, oldPassword, {
                finish()
            }) { }
        }
    }

    private fun setPasswordVisible(editText: EditText, visible: Boolean) {
        editText.inputType = if (visible)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        else
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // This puts the cursor back at the end of the text after the input type is swapped.
        editText.setSelection(editText.text.length)
    }

    private fun checkLoginStateInPassword(): Boolean =
        isPassword(oldPassword.text.toString()) && isPassword(newPassword.text.toString())

    // The range is inclusive, so lengths 6 and 16 pass while 5 and 17 fail; only the length is
    // checked, not the characters.
    private fun isPassword(password: String): Boolean = password.length in PasswordMinLength..PasswordMaxLength

    companion object {
        const val PasswordMinLength = 6
        const val PasswordMaxLength = 16
    }
}
