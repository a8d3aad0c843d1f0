/*
 * Verifies the user's mobile number with an SMS code before moving on to setting a pay password.
 * Tapping the get-code button asks the presenter to send a code. On success, the code field is
 * enabled and focused, and after a delay a 60-second timer counts down on the button, which
 * re-enables it when the timer ends. Each edit to the code field recomputes whether the complete
 * button is enabled. Completing sends the mobile number and the code to the presenter, then opens
 * SetPayPasswordActivity and closes this screen.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.ValidatePhonePresenter
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.view.base.BaseActivity

import kotlinx.android.synthetic.main.activity_validate_phone.*
import org.jetbrains.anko.startActivity

class ValidatePhoneActivity : BaseActivity() {

    companion object {
        /**
         * Total countdown length; with the one-second interval below, the button shows about sixty
         * whole-second labels.
         */
        const val CountDown = 60_000L

        const val CountDownInterval = 1000L
        //验证码长度
        const val VerificationCodeLength = 4
        //发送验证码后延迟开始倒计时
        const val DelayToCountDown = 2000L
    }

    override val layout: Int
        get() = R.layout.activity_validate_phone

    override val mPresenter: ValidatePhonePresenter = ValidatePhonePresenter(this)

    /**
     * Created on first access, so onDestroy's cancel builds an idle timer even if no code was ever
     * requested.
     */
    private val countDown by lazy { MyCountDownTimer(CountDown, CountDownInterval) }

    override fun initView() {
        titleTxt.text = "验证手机号码"

        getVerificationCode.onClickNoRepeat {
            // The button stays disabled from here until the timer's onFinish runs.
            mPresenter.obtainVerificationCode(UserInfo.mobile, onComplete = {
                verificationCode.apply {
                    isEnabled = true
                    requestFocus()
                    showInput(this)
                }

                getVerificationCode.apply {
                    text = getString(R.string.has_send_message)
                    isEnabled = false
                    // The button shows the sent message for 2 s before the first tick replaces it
                    // with seconds, unless the screen was destroyed meanwhile.
                    postDelayed({ if (!isDestroyed) countDown.start() }, DelayToCountDown)
                }
            }, onError =  {

            })
        }

        verificationCode.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Every edit re-evaluates the complete button, so deleting one digit of a 4-digit
                // code disables it again.
                complete.isEnabled = checkBindState()

                val values = s.toString()

                codeClear.visibility = if (values.isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        codeClear.onClickNoRepeat {
            // Setting empty text fires afterTextChanged, which hides this clear button and
            // disables complete.
            verificationCode.setText("")
        }

        complete.onClickNoRepeat {
            mPresenter.complete(UserInfo.mobile, verificationCode.text.toString(), {
                startActivity<SetPayPasswordActivity>()
                finish()
            }, onError = {})
        }
    }

    override fun initData() {
        // Assumes an 11-character mobile: keeps indices 0-2 and 7-10, so "13812345678" shows as
        // "138****5678". A shorter number throws.
        phone.text = UserInfo.mobile.substring(0..2) + "****" + UserInfo.mobile.substring(7..10)
    }

    /**
     * 完成按钮是否可用
     */
    private fun checkBindState(): Boolean {
        //检查手机号是否填写正确
        val isPhone = SystemUtils.isPhone(phone.text.toString())
        //检查验证码是否填写正确
        val isValidateCode = verificationCode.text.toString().length == VerificationCodeLength

        // Both must hold; for example, a 3-digit code keeps complete disabled.
        return isPhone && isValidateCode
    }

    override fun onDestroy() {
        super.onDestroy()

        countDown.cancel()
    }

    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture,countDownInterval){

        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 59,400 ms left shows as "59s".
            getVerificationCode.text = "${millisUntilFinished/CountDownInterval}s"
        }

        override fun onFinish() {
            // Restores the original label and lets the user request a new code.
            getVerificationCode.isEnabled = true
            getVerificationCode.text = getString(R.string.get_verification_code)
        }

    }
}
