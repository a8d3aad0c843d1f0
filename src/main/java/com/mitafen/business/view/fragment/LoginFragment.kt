/*
 * Runs a two-tab login screen: one tab logs in with a phone number and an SMS code, the other with
 * a username and password. Text watchers on each field show or hide its clear button and recompute
 * whether the login button is enabled. The login button sends the request that matches loginType
 * to the LoginPresenter, and the success callbacks hand control to LoginActivity. The presenter is
 * taken from the activity in initData, so the click handlers set up in initView depend on initData
 * having run. A lazily built countdown timer is reused on every code request and limits how often
 * a code can be requested.
 */
package com.mitafen.business.view.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.presenter.LoginPresenter
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.view.activity.LoginActivity
import com.mitafen.business.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_login.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onFocusChange
import org.jetbrains.anko.sdk25.coroutines.onTouch

class LoginFragment : BaseFragment() {

    /**
     * Left null; all requests go through the activity's LoginPresenter held in presenter.
     */
    override var mPresenter: BasePresenter?= null
    /**
     * Assigned in initData; any handler that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: LoginPresenter

    /**
     * Chooses which input layouts are shown, which check enables the login button, and which
     * request the login button sends.
     */
    private var loginType = VerificationCodeLogin
    /**
     * Serves both as the indicator's width and as its X translation when the password tab is
     * selected.
     */
    private var indicatorWidth = 0

    /**
     * Counts failed code requests; from the second failure on, the link to password login is
     * shown. choosePasswordLogin resets it to 0.
     */
    internal var errorCount: Int= 0

    override val layout: Int = R.layout.fragment_login

    private fun setLoginType(value: Int) {
        // Choosing the tab already shown does nothing, so no replayed animation or keyboard
        // hiding. Because loginType starts at VerificationCodeLogin, initData calls
        // chooseVerificationCodeLogin directly; setLoginType(VerificationCodeLogin) would be
        // skipped.
        if (value != this.loginType) {
            this.loginType = value
            when (loginType) {
                VerificationCodeLogin -> chooseVerificationCodeLogin()
                PasswordLogin -> choosePasswordLogin()
            }
        }
    }

    override fun initView() {
        // Touching the empty background moves focus to backgroundView, which triggers the focus
        // listener set in onResume, and closes the keyboard.
        backgroundView.onTouch { v, event ->
            v.requestFocus()

            hideInputSoft()

        }
        verificationCodeLogin.onClickNoRepeat { setLoginType(VerificationCodeLogin) }
        passwordLogin.onClickNoRepeat { setLoginType(PasswordLogin) }

        initVerificationCodeLoginPage()
        initPasswordLoginPage()

        // Focus is taken from the fields and the keyboard closed before the request that matches
        // the current tab is sent.
        login.onClickNoRepeat {
            backgroundView.requestFocus()
            hideInputSoft()

            when (loginType) {
                VerificationCodeLogin -> verificationCodeLogin()
                PasswordLogin -> passwordLogin()
            }
        }
    }

    override fun initData() {
        setIndicator()
        chooseVerificationCodeLogin()

        // The cast throws if the fragment is hosted by any activity other than LoginActivity.
        presenter= (activity as LoginActivity).mPresenter

        presenter.getUserList {
            // The drop-down for saved usernames is offered only when the presenter returns at
            // least one name.
            moreUser.visibility= if (it.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        // 不带输入框 显示 logo

        backgroundView.onFocusChange { v, hasFocus ->
            if (hasFocus) {
                // backgroundView holds focus when no field does, so the logo is shown; when a
                // field takes focus the logo is swapped for the title.
                notInputState()
            }
            else {
                inputState()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // The listener is attached in onResume and removed here, so focus changes while paused do
        // not toggle the header.
        backgroundView.onFocusChangeListener = null
    }

    override fun onDetach() {
        super.onDetach()

        // Stops the timer so onTick and onFinish do not touch views after detach; if the timer was
        // never used, the lazy property builds it here first.
        countDown.cancel()
    }

    private fun getRoleList() {
        // After code login, onComplete stores the token through the activity, while chooseRole
        // opens role selection instead; errors get no handling here.
        presenter.getRoleList(

                onComplete= {
                    (activity as LoginActivity).setToken()
                },
                chooseRole= {
                    (activity as LoginActivity).toChooseRole()
                },
                onError= {

                }

        )
    }

    ///// 验证码登录 /////

    private fun verificationCodeLogin() {
        // Field text is passed unchanged; the button is enabled only after
        // checkLoginStateInVerificationCode passes.
        presenter.verificationCodeLogin(
                phone.text.toString(), verificationCode.text.toString(),
                onComplete= {
                    getRoleList()
                },
                onError= {

                }
        )
    }

    val countDown by lazy {

        // Built on first access with the activity's total duration and tick interval, then reused
        // for every send.
        MyCountDownTimer(LoginActivity.CountDown, LoginActivity.CountDownInterval)

    }

    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            // Restoring the default label here is what lets the phone watcher enable the button
            // again. It is enabled now only if the phone field still holds a valid number.
            getVerificationCode.isEnabled= SystemUtils.isPhone(phone.text.toString())
            getVerificationCode.text= getString(R.string.get_verification_code)
        }

        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the value, e.g. 59500 ms left with a 1000 ms interval shows
            // "59s".
            getVerificationCode.text = (millisUntilFinished / LoginActivity.CountDownInterval).toString() + "s"
        }

    }

    private fun initVerificationCodeLoginPage() {
        phone.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // The send button is enabled only while its label is the default one, so editing
                // the phone during the "sent" label or the countdown cannot enable it again.
                val phone= s.toString()

                // 发送验证码
                getVerificationCode.isEnabled= SystemUtils.isPhone(phone) && getVerificationCode.text == getString(R.string.get_verification_code)

                // 登录状态
                login.isEnabled= checkLoginStateInVerificationCode()

                // 清空按钮
                phoneClear.visibility= if (phone.isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        phoneClear.onClickNoRepeat {
            // Clearing fires the watcher above, which hides the clear button and disables the send
            // and login buttons.
            phone.setText("")
        }
        getVerificationCode.onClickNoRepeat {

            // On success the code field is enabled and focused with the keyboard shown, and the
            // button is disabled under the "sent" label until the countdown starts.
            presenter.obtainVerificationCode(phone.text.toString(),
                    onComplete= {
                        verificationCode.isEnabled= true
                        verificationCode.requestFocus()
                        showInput(verificationCode)

                        getVerificationCode.text= getString(R.string.has_send_message)
                        getVerificationCode.isEnabled= false

                        getVerificationCode.postDelayed({

                            // The countdown starts 2 s after the "sent" label appears, and the
                            // same lazy timer is reused on every send. If the fragment was removed
                            // meanwhile, the countdown does not start.
                            if (isAdded) countDown.start()

                        }, LoginActivity.DelayToCountDown)
                    },
                    onError= {
                        errorCount++
                        if (errorCount > 1) {
                            // errorCount > 1 means this is at least the second failed request on
                            // this tab.
                            toPasswordLoginLayout.visibility= View.VISIBLE
                        }
                    }
            )

        }
        verificationCode.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // Login is enabled only when both the phone and the code pass, so each watcher
                // re-checks both fields.
                login.isEnabled = checkLoginStateInVerificationCode()

                codeClear.visibility= if (s.toString().isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        codeClear.onClickNoRepeat { verificationCode.setText("") }
        // 去使用密码登录
        toPasswordLogin.onClickNoRepeat {
            setLoginType(PasswordLogin)
        }
        toPasswordLogin.apply {
            // Replacing all paint flags with the underline flag turns off any other flags, which
            // is why anti-aliasing is set again on the next line.
            paint.flags= Paint.UNDERLINE_TEXT_FLAG
            paint.isAntiAlias= true
        }
    }


    ///// 密码登录部分 /////

    private fun passwordLogin() {
        // On success the username is saved to the presenter's list of users before the activity
        // loads user info; toBindPhone leads to phone binding instead.
        presenter.passwordLogin(
                username.text.toString(), password.text.toString(),
                onComplete= {
                    presenter.addUserList(username.text.toString())
                    (activity as LoginActivity).getUserInfo()
                },
                toBindPhone= {
                    (activity as LoginActivity).toBindPhone()
                },
                onError= {

                }
        )
    }

    private fun initPasswordLoginPage() {
        username.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // Username and password each re-check both fields, because login needs both to
                // pass.
                login.isEnabled = checkLoginStateInPassword()

                usernameClear.visibility= if (s.toString().isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        usernameClear.onClickNoRepeat {
            username.setText("")
        }
        password.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                login.isEnabled = checkLoginStateInPassword()

                if (s.toString().isNotEmpty()) {
                    watchPassword.visibility= View.VISIBLE
                    passwordClear.visibility= View.VISIBLE
                }
                else {
                    watchPassword.visibility= View.GONE
                    passwordClear.visibility= View.GONE

                    // When the password is emptied, the eye toggle resets to hidden and the masked
                    // input type is applied again, so new input starts hidden.
                    watchPassword.isSelected= false
                    setPasswordVisible()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        passwordClear.onClickNoRepeat {
            password.setText("")
        }
        moreUser.onClickNoRepeat {
            // Picking a saved user fills the username with the cursor at its end and clears the
            // password, which through its watcher disables login and resets the eye toggle.
            showChooseUserList(presenter.userList) {
                username.setText(it)
                username.setSelection(it.length)
                password.setText("")
            }
        }
        watchPassword.onClickNoRepeat {
            watchPassword.isSelected= !watchPassword.isSelected
            setPasswordVisible()
        }
    }


    ///// 更多操作 /////

    private fun setIndicator() {
        // The indicator is half of the screen width minus 90dp, e.g. 1080 px minus 270 px at
        // density 3 gives 405 px; the next lines read indicatorWidth, so they get this value only
        // if the callback has already run.
        SystemUtils.getScreenSize(activity!!) { width, _ ->
            indicatorWidth= (width- activity.dip(90))/2
        }
        indicator.layoutParams.also {
            it.width= indicatorWidth

            // Assigning the params back is what makes the view lay out again with the new width.
            indicator.layoutParams= it
        }
    }

    private fun chooseVerificationCodeLogin() {
        hideInputSoft()

        verificationCodeLogin.isSelected= true
        passwordLogin.isSelected= false

        // The indicator slides back to 0 for this tab; the password tab moves it by
        // indicatorWidth, both over AnimationDuration (250 ms).
        indicator.animate().translationX(0f).setDuration(AnimationDuration).start()

        phoneLayout.visibility= View.VISIBLE
        verificationCodeLayout.visibility= View.VISIBLE

        usernameLayout.visibility= View.GONE
        passwordLayout.visibility= View.GONE

        firstInputImg.setImageResource(R.mipmap.phone)

        login.isEnabled = checkLoginStateInVerificationCode()
    }

    private fun choosePasswordLogin() {
        hideInputSoft()

        verificationCodeLogin.isSelected= false
        passwordLogin.isSelected= true

        indicator.animate().translationX(indicatorWidth*1f).setDuration(AnimationDuration).start()

        phoneLayout.visibility= View.GONE
        verificationCodeLayout.visibility= View.GONE

        usernameLayout.visibility= View.VISIBLE
        passwordLayout.visibility= View.VISIBLE

        // Leaving for the password tab hides the link and resets the count, so back on the code
        // tab it takes two new failures to show the link again.
        toPasswordLoginLayout.visibility= View.GONE
        errorCount= 0

        firstInputImg.setImageResource(R.mipmap.username)

        login.isEnabled = checkLoginStateInPassword()
    }

    private fun hideInputSoft() {
        // All four fields are passed to hideInput, whichever of them has focus.
        hideInput(phone)
        hideInput(verificationCode)

        hideInput(username)
        hideInput(password)
    }

    private fun inputState() {
        titleTxt.visibility= View.VISIBLE
        logoImg.visibility= View.GONE
    }

    private fun notInputState() {
        titleTxt.visibility= View.GONE
        logoImg.visibility= View.VISIBLE
    }

    private fun checkLoginStateInVerificationCode(): Boolean {
        val phone= phone.text.toString()
        val verificationCode= verificationCode.text.toString()

        // Login needs a phone number that isPhone accepts and a code whose length equals
        // VerificationCodeLength exactly; a longer or shorter code fails.
        return SystemUtils.isPhone(phone) && verificationCode.length == LoginActivity.VerificationCodeLength
    }

    private fun checkLoginStateInPassword(): Boolean {
        val username= username.text.toString()
        val password= password.text.toString()

        // A username of only spaces fails isNotBlank; the password must be 6 to 16 characters
        // inclusive, so 5 fails and 16 passes.
        return username.isNotBlank() && password.isPassword()
    }

    private fun setPasswordVisible() {
        password.inputType = if (watchPassword.isSelected)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        else
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        // After the input type changes, the cursor is put at the end of the text.
        password.setSelection(password.text.length)
    }

    internal fun showChooseUserList(userList: Set<String>, onItemClick: (String) -> Unit) {
        val context= activity!!

        PopupWindow(context).apply {
            width= usernameLayout.measuredWidth
            // n rows of 40dp plus n−1 dividers of 1dp, e.g. 3 users give 120dp + 2dp = 122dp.
            height= userList.size*context.dip(40) + (userList.size- 1)*context.dip(1)

            val popupView = LinearLayout(context).apply {
                layoutParams= ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                setPadding(context.dip(10), 0, context.dip(10), 0)
                showDividers= LinearLayout.SHOW_DIVIDER_MIDDLE
                dividerDrawable= resources.getDrawable(R.drawable.divider)
                orientation= LinearLayout.VERTICAL
                setBackgroundDrawable(resources.getDrawable(R.drawable.list_background))
            }
            // 添加用户
            for (item in userList) {
                (layoutInflater.inflate(R.layout.login_user_item, popupView, false) as TextView).also {
                    // Each saved name becomes one inflated row that is added to popupView.
                    it.text= item
                    it.onClickNoRepeat {
                        // The popup is dismissed before the callback fills the fields.
                        dismiss()

                        onItemClick(item)
                    }

                    popupView.addView(it)
                }
            }

            contentView= popupView
            setOutsideTouchable(true)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }.also {
            // The popup opens right below usernameLayout with no offset and matches its measured
            // width.
            it.showAsDropDown(usernameLayout, 0, 0)
        }
    }

    private fun String.isPassword(): Boolean {
        // The range includes both ends, PasswordMinLength (6) and PasswordMaxLength (16).
        return length in PasswordMinLength..PasswordMaxLength
    }

    companion object {
        /**
         * Tab ids compared in setLoginType and in the login button's dispatch.
         */
        const val VerificationCodeLogin: Int= 0
        const val PasswordLogin: Int= 1

        const val AnimationDuration: Long= 250

        const val PasswordMinLength: Int= 6
        const val PasswordMaxLength: Int= 16
    }

}
