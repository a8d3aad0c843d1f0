/*
 * Binds a phone number to the account: the user types a number, asks for an SMS code, enters it
 * and submits it through the presenter of the host LoginActivity. Two text watchers keep the code
 * button and the complete button enabled only while their inputs are valid. After a code is sent,
 * a countdown timer relabels the code button until it can be used again. The click handlers read
 * the presenter that initData assigns, so initData must run before any click. The timer is
 * cancelled on detach.
 */
package com.mitafen.business.view.fragment

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.presenter.LoginPresenter
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.view.activity.LoginActivity
import com.mitafen.business.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_bind_phone.*

class BindPhoneFragment : BaseFragment() {
    override val layout = R.layout.fragment_bind_phone
    // The base presenter stays null because this fragment borrows LoginActivity's presenter
    // instead.
    override var mPresenter: BasePresenter? = null
    private lateinit var presenter: LoginPresenter
    // Built on first use and reused for every later request, so each start restarts the same
    // timer.
    private val countDown: MyCountDownTimer by lazy {
        MyCountDownTimer(LoginActivity.CountDown, LoginActivity.CountDownInterval)
    }

    override fun initView() {
        back.onClickNoRepeat {
            (activity as LoginActivity).supportFragmentManager.popBackStack()
        }

        titleTxt.text = activity!!.getString(R.string.bind_phone)

        phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val value = s.toString()

                getVerificationCode.isEnabled = SystemUtils.isPhone(value)

                // Both watchers recompute this, because either field can change whether binding is
                // possible.
                complete.isEnabled = checkBindState()

                phoneClear.visibility = if (value.isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int,
                count: Int
            ) {
            }
        })

        phoneClear.onClickNoRepeat {
            phone.setText("")
        }

        getVerificationCode.onClickNoRepeat {
            // The first lambda runs on success and the second on failure; nothing is done on
            // failure.
            presenter.obtainMessageCode(phone.text.toString(), {
                verificationCode.apply {
                    isEnabled = true
                    requestFocus()
                    // Focuses the code field and opens the keyboard so the user can type the code
                    // at once.
                    showInput(this)
                }
                getVerificationCode.apply {
                    text = getString(R.string.has_send_message)
                    isEnabled = false

                    // For two seconds the button shows the sent message, then the countdown takes
                    // over. It stays disabled throughout, so no second request can start until
                    // onFinish. If the fragment was removed meanwhile, the countdown does not
                    // start.
                    postDelayed({
                        if (isAdded) countDown.start()
                    }, LoginActivity.DelayToCountDown)
                }
            }, {

            })
        }

        verificationCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                complete.isEnabled = checkBindState()

                val value = s.toString()

                codeClear.visibility = if (value.isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int,
                count: Int
            ) {
            }

        })

        codeClear.onClickNoRepeat {
            verificationCode.setText("")
        }

        complete.onClickNoRepeat {
            // On success LoginActivity.getUserInfo continues the login; a failure leaves the form
            // as it is.
            presenter.bindPhone(phone.text.toString(), verificationCode.text.toString(), {
                (activity as LoginActivity).getUserInfo()
            }, {

            })
        }
    }

    private fun checkBindState(): Boolean {
        val phone = phone.text.toString()
        val verificationCode = verificationCode.text.toString()
        // The code must have exactly the expected length, so a shorter or longer entry keeps
        // complete disabled.
        return SystemUtils.isPhone(phone) && verificationCode.length == LoginActivity.VerificationCodeLength
    }

    override fun onDetach() {
        super.onDetach()
        // Stops ticks from writing to the button's views after the fragment has left its activity.
        countDown.cancel()
    }

    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Integer division drops the remainder; with a 1000 ms interval, 59500 ms left shows
            // "59s".
            getVerificationCode.text = "${millisUntilFinished / LoginActivity.CountDownInterval}s"
        }

        override fun onFinish() {
            getVerificationCode.apply {
                // The button comes back on only if the current number is still valid, and its
                // label is restored.
                isEnabled = SystemUtils.isPhone(phone.text.toString())
                text = getString(R.string.get_verification_code)
            }
        }

    }

    override fun initData() {
        // Shares the activity's presenter so that requests go through the same login flow.
        presenter = (activity as LoginActivity).mPresenter
    }
}
