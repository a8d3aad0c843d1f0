/*
 * Collects a six-digit pay password from on-screen digit buttons and hands it to the presenter for
 * checking. Digit buttons append and the back button removes the last character, both by assigning
 * password, whose setter redraws the six dot slots and starts the check once the length reaches
 * PasswordLength. On success the screen moves to SetPayPasswordActivity; on failure an alert
 * offers a retry while chances remain, and otherwise it moves to ValidatePhoneActivity.
 */
package com.mitafen.business.view.activity

import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.ValidatePayPasswordPresenter
import com.mitafen.business.view.base.BaseActivity
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class ValidatePayPasswordActivity : BaseActivity() {


    override val layout = R.layout.activity_validate_pay_password
    override val mPresenter = ValidatePayPasswordPresenter(this)

    /**
     * Dot slots, one per digit; their count of six matches PasswordLength.
     */
    private lateinit var txtList:List<TextView>
    private lateinit var btnList:List<TextView>

    override fun initView() {
        txtList = listOf(
                findViewById<TextView>(R.id.txt0),
                findViewById<TextView>(R.id.txt1),
                findViewById<TextView>(R.id.txt2),
                findViewById<TextView>(R.id.txt3),
                findViewById<TextView>(R.id.txt4),
                findViewById<TextView>(R.id.txt5)
        )

        // List index equals the digit value, so button i appends i.
        btnList = listOf(
                findViewById<TextView>(R.id.btn0),
                findViewById<TextView>(R.id.btn1),
                findViewById<TextView>(R.id.btn2),
                findViewById<TextView>(R.id.btn3),
                findViewById<TextView>(R.id.btn4),
                findViewById<TextView>(R.id.btn5),
                findViewById<TextView>(R.id.btn6),
                findViewById<TextView>(R.id.btn7),
                findViewById<TextView>(R.id.btn8),
                findViewById<TextView>(R.id.btn9)
        )

        btnList.forEachIndexed { i, textView ->

            textView.onClickNoRepeat {
                // Taps after six digits are ignored.
                if (password.length < PasswordLength){
                    password += i.toString()
                }
            }
        }

        val backBtn = findViewById<TextView>(R.id.backBtn)
        backBtn.onClickNoRepeat {
            // Backspace on an empty password does nothing.
            if (password.length > 0){
                password = password.substring(0,password.length - 1)
            }
        }

    }

    /**
     * chance comes from the presenter's failure callback; only positive values reach here.
     */
    private fun showAlertDialog(chance:Int){
        alert("支付密码输入有误，您还可输入${chance}次"){
            positiveButton("重新输入"){
                // Goes through the setter, clearing all dots; length 0 triggers no check.
                password = ""
            }
            negativeButton("忘记密码"){
                startActivity<ValidatePhoneActivity>()
                finish()
            }
        }.show()
    }

    /**
     * Every assignment, including += and substring, runs this setter; it reads the lateinit
     * txtList, so assigning before initView throws UninitializedPropertyAccessException.
     */
    var password = ""
    set(value) {
        field = value

        txtList.forEachIndexed { i, textView ->
            textView.text = if (i < password.length) "●" else ""
        }

        // Fires each time the length reaches exactly six, so deleting one digit and retyping it
        // checks again.
        if (password.length == PasswordLength){
            // The first lambda handles success; the trailing lambda receives the number of
            // remaining chances.
            mPresenter.checkPassword(password,{
                startActivity<SetPayPasswordActivity>()
                finish()
            }){
                // For example, 2 shows the alert with a count of 2, while 0 or less goes to phone
                // validation.
                if (it > 0) showAlertDialog(it)
                else {
                    startActivity<ValidatePhoneActivity>()
                    finish()
                }
            }
        }
    }

    override fun initData() {

    }

    companion object {
        const val PasswordLength = 6
    }
}
