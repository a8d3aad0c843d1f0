/*
 * Runs a two-step phone change screen: step 1 checks the current number with an SMS code, and step
 * 2 binds a new number with a second code. Text watchers on the phone and code fields enable the
 * request-code and submit buttons, and the step field picks which presenter call each button
 * makes. A successful code request locks the request button, and a 60-second timer later counts
 * down on its label and unlocks it at the end. Success in step 1 resets the timer and both fields
 * and unlocks the phone field; success in step 2 closes the activity.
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
import com.mitafen.business.presenter.ChangePhonePresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_change_phone.*
import org.jetbrains.anko.backgroundResource

class ChangePhoneActivity : BaseActivity() {
    override val layout = R.layout.activity_change_phone
    override val mPresenter = ChangePhonePresenter(this)
    /**
     * Built lazily and kept as one instance, so the cancel in step 1 and the later start in step 2
     * act on the same timer.
     */
    private val countDown by lazy { MyCountDownTimer(CountDown, CountDownInterval) }
    //1：验证原手机号码，2：绑定新手机号码
    private var step = 1

    override fun initView() {
        titleTxt.text = "验证手机号码"
        phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val phone = s.toString()
                // The label check keeps the button disabled while the label shows a countdown such
                // as "42s" or the sent message, so editing the number mid-countdown cannot start a
                // second request.
                getVerificationCode.isEnabled = isPhone(phone) && getVerificationCode.text == getString(R.string.get_verification_code)
                button.isEnabled = checkButtonAvailable()
                // Hidden in step 1 because the field then holds the masked current number and is
                // not editable.
                phoneClear.visibility = if (step != 1 && phone.isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        phoneClear.onClickNoRepeat { phone.setText("") }
        // Locked for step 1; it is unlocked only in the step 1 success handler.
        phone.isEnabled = false
        getVerificationCode.onClickNoRepeat {
            when (step) {
                // Sends the stored unmasked number, not the masked field text.
                1 -> mPresenter.obtainMessageCode(
                    UserInfo.mobile,
                    onComplete = { getCodeSuccessful() },
                    onError = {}
                )
                2 -> mPresenter.obtainVerificationCode(
                    phone.text.toString(),
                    onComplete = { getCodeSuccessful() },
                    onError = {}
                )
            }

        }
        verificationCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                button.isEnabled = checkButtonAvailable()
                val code = s.toString()
                codeClear.visibility = if (code.isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        codeClear.onClickNoRepeat { verificationCode.setText("") }
        button.onClickNoRepeat {
            when (step) {
                // In the success handler, step becomes 2 before the fields are cleared, so the
                // phone watcher runs with the step 2 rules. The button label is reset so that the
                // watcher's label check can re-enable it once a valid new number is typed.
                1 -> mPresenter.toChangePhone(
                    UserInfo.mobile,
                    verificationCode.text.toString(),
                    onComplete = {
                        step = 2
                        verificationCode.isEnabled = false
                        titleTxt.text = "绑定手机号码"
                        button.text = "完成"
                        stepTwo.backgroundResource = R.mipmap.step_selected
                        countDown.cancel()
                        getVerificationCode.isEnabled = false
                        getVerificationCode.text = getString(R.string.get_verification_code)
                        phone.setText("")
                        verificationCode.setText("")
                        phone.requestFocus()
                        showInput(phone)
                        phone.isEnabled = true
                    },
                    onError = {}
                )
                2 -> mPresenter.changePhone(
                    phone.text.toString(),
                    verificationCode.text.toString(),
                    onComplete = { finish() },
                    onError = {}
                )
            }
        }
    }

    override fun initData() {
        val mobile = UserInfo.mobile
        // Assumes the stored mobile has at least 11 characters; fewer throws. For example,
        // 13812345678 becomes 138****5678, which still starts with "1" and has 11 characters, so
        // isPhone accepts it and step 1 can request a code.
        phone.setText(mobile.substring(0, 3) + "****" + mobile.substring(7, 11))
    }

    override fun onDestroy() {
        super.onDestroy()
        countDown.cancel()
    }

    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * Re-enables the button even if the current phone text is not a valid number.
         */
        override fun onFinish() {
            getVerificationCode.isEnabled = true
            getVerificationCode.text = getString(R.string.get_verification_code)
        }

        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Uses integer division, so 59,400 ms left shows as "59s".
            getVerificationCode.text = "${millisUntilFinished / CountDownInterval}s"
        }
    }

    /**
     * Called after a code request succeeds in either step, and it unlocks the code field for
     * input.
     */
    fun getCodeSuccessful() {
        verificationCode.isEnabled = true
        verificationCode.requestFocus()
        showInput(verificationCode)
        getVerificationCode.text = getString(R.string.has_send_message)
        getVerificationCode.isEnabled = false
        // Runs after 2 s, and the countdown starts only if the step is still the one the code was
        // sent in and the screen is not destroyed.
        val sentIn = step
        getVerificationCode.postDelayed({
            if (step == sentIn && !isDestroyed) countDown.start()
        }, DelayToCountDown)
    }

    /**
     * In step 1 the masked number passes the phone check, so only the 4-character code length
     * decides the result.
     */
    private fun checkButtonAvailable(): Boolean =
        isPhone(phone.text.toString()) && verificationCode.text.toString().length == VerificationCodeLength

    /**
     * Checks only the leading "1" and the length of 11, so "12345678901" passes.
     */
    fun isPhone(phone: String): Boolean =
        phone.startsWith("1") && phone.length == PhoneLength

    companion object {
        /**
         * All times are in milliseconds: a 60 s countdown ticking each second, starting 2 s after
         * a code is sent.
         */
        const val CountDown = 60 * 1000L
        const val CountDownInterval = 1000L
        const val DelayToCountDown = 2000L
        const val PhoneLength = 11
        const val VerificationCodeLength = 4
    }
}
