/*
 * Robolectric tests of the password screens, run against the user records in server.state. They
 * cover changing the login password, the length limits on both password fields and the
 * show-password toggle. They also cover setting, checking and resetting the pay password. The user
 * getter rereads user 1001 from the server on each access, so assertions see what the app wrote.
 * signIn(payPass) marks a pay password as set, which routes the settings screen through
 * ChangePayPasswordWayActivity; validatePayPassword follows that route and returns the keypad
 * screen. UserInfo.changePayPasswordChance is global and drops with each wrong keypad entry, so a
 * test sets it before any flow that reads it.
 */
package com.mitafen.business.jobs

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mitafen.business.Host
import com.mitafen.business.R
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasswordTest : Host() {

    private val user get() = server.state.user("1001")!!

    private fun signIn(payPass: String) {
        signIn()
        // Both the server record and UserInfo are marked. That is what sends the settings screen
        // to ChangePayPasswordWayActivity in validatePayPassword rather than to the phone check.
        user.payPass = payPass; user.hasPayPass = 1; UserInfo.hasPayPass = 1
    }

    /**
     * The cast fails the test if the latest dialog is not a support AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Waits until the dialog is gone, so the next step runs after the dismissal.
     */
    private fun ok() = dialog().run { getButton(DialogInterface.BUTTON_POSITIVE).performClick(); waitUntil { !isShowing } }
    /**
     * Gives null when the dialog has no message view.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Taps distinct digits on the pay-password keypad, past the 500 ms repeat guard of each key. */
    private fun Activity.keypad(digits: String) {
        Thread.sleep(550)
        // Keys are found by the resource names btn0 to btn9, so each character of digits must be a
        // digit with such an id.
        digits.forEach { findViewById<View>(resources.getIdentifier("btn$it", "id", packageName)).performClick() }
    }

    /**
     * Needs signIn(payPass) first. It checks the account name shop01 on the way screen, taps yes
     * and returns the keypad screen that opens next.
     */
    private fun validatePayPassword(): Activity {
        val setting = launch(PasswordSettingActivity::class.java)
        setting.click(R.id.changPayPassword)
        val way = next(setting)
        assertEquals("shop01", way.text(R.id.username))
        way.click(R.id.yes)
        return next(way)
    }

    @Test
    fun changeLoginPassword() {
        signIn()
        val setting = launch(PasswordSettingActivity::class.java)
        setting.click(R.id.changeLoginPassword)
        val change = next(setting)
        // 123456 is the stored login password, as the last assertion of the next test shows.
        change.type(R.id.oldPassword, "123456")
        change.type(R.id.newPassword, "abc12345")
        assertTrue(change.findViewById<View>(R.id.complete).isEnabled)
        change.click(R.id.complete)
        waitUntil { change.isFinishing }
        assertEquals("abc12345", user.password)
    }

    @Test
    fun passwordLengthBoundsAndWrongOldPassword() {
        signIn()
        val change = launch(ChangePasswordActivity::class.java)
        val complete = change.findViewById<View>(R.id.complete)
        change.type(R.id.newPassword, "654321")
        // Each pair is an old password and whether complete should be enabled with the new
        // password 654321. Lengths 5 and 17 disable it, while 6 and 16 enable it. The old value
        // also serves as the assertion message.
        mapOf("12345" to false, "123456" to true, "1234567890123456" to true, "12345678901234567" to false)
            .forEach { (old, ok) -> change.type(R.id.oldPassword, old); assertEquals(old, ok, complete.isEnabled) }
        // The new password has the same bounds: 5 and 17 characters keep complete disabled.
        change.type(R.id.oldPassword, "000000")
        change.type(R.id.newPassword, "12345")
        assertFalse(complete.isEnabled)
        change.type(R.id.newPassword, "12345678901234567")
        assertFalse(complete.isEnabled)
        // 000000 passes the length check but is not the stored 123456. The change is rejected with
        // 原密码错误, the screen stays open and the password is unchanged.
        change.type(R.id.newPassword, "654321")
        change.click(R.id.complete)
        waitUntil { ShadowToast.getTextOfLatestToast() == "原密码错误" }
        assertFalse(change.isFinishing)
        assertEquals("123456", user.password)
    }

    @Test
    fun eyeToggleKeepsPasswordATextField() {
        signIn()
        val change = launch(ChangePasswordActivity::class.java)
        val old = change.findViewById<EditText>(R.id.oldPassword)
        change.type(R.id.oldPassword, "123456")
        // Showing the password switches to the visible-password variation, and hiding it goes back
        // to the password variation. Both keep TYPE_CLASS_TEXT.
        change.click(R.id.watchOne)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, old.inputType)
        change.tap(R.id.watchOne)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, old.inputType)
    }

    @Test
    fun setPayPasswordAfterPhoneCheckThenChangeIt() {
        signIn()
        // A controller rather than an activity, so the screen can be paused and resumed later to
        // refresh its label.
        val setting = Robolectric.buildActivity(PasswordSettingActivity::class.java).setup()
        assertEquals("未设置", setting.get().text(R.id.passwordState))
        setting.get().click(R.id.changPayPassword)
        val phone = next(setting.get())
        assertTrue(phone is ValidatePhoneActivity)
        assertEquals("138****0001", phone.text(R.id.phone))
        phone.click(R.id.getVerificationCode)
        waitUntil { phone.findViewById<View>(R.id.verificationCode).isEnabled }
        // The code is read from the server's codes map, keyed by the full number that the screen
        // shows masked as 138****0001.
        phone.type(R.id.verificationCode, server.state.codes["13800000001"]!!)
        phone.click(R.id.complete)
        waitUntil { phone.isFinishing }
        val set = next(phone)
        assertEquals("请为帐号shop01", set.text(R.id.username))
        set.type(R.id.password, "135790")
        set.click(R.id.complete)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().message() == "支付密码设置成功" }
        ok()
        assertTrue(set.isFinishing)
        assertEquals("135790" to 1, user.payPass to user.hasPayPass)
        assertEquals(1, UserInfo.hasPayPass)
        // After pause and resume the label is empty, because a pay password now exists.
        setting.pause().resume()
        assertEquals("", setting.get().text(R.id.passwordState))

        // With a pay password set, the same entry leads through the way screen and the keypad. The
        // correct password opens SetPayPasswordActivity again.
        setting.get().click(R.id.changPayPassword)
        val way = next(setting.get())
        assertTrue(way is ChangePayPasswordWayActivity)
        way.click(R.id.yes)
        val check = next(way)
        check.keypad("135790")
        waitUntil { check.isFinishing }
        assertTrue(next(check) is SetPayPasswordActivity)
    }

    @Test
    fun wrongPayPasswordsCostChancesUntilPhoneCheck() {
        signIn("135790")
        val check = validatePayPassword()
        // Five digits fill txt0 to txt4. backBtn clears the last one, and 1 and 3 then make the
        // sixth digit, so 246813 is submitted with no confirm tap.
        check.keypad("24680")
        assertEquals("●", check.text(R.id.txt4))
        check.findViewById<View>(R.id.backBtn).performClick()
        assertEquals("", check.text(R.id.txt4))
        check.keypad("13")
        assertEquals("●", check.text(R.id.txt5))
        // A wrong entry costs one chance, 5 to 4, and the dialog names the chances left. After OK
        // the entry is cleared.
        waitUntil { UserInfo.changePayPasswordChance == 4 && ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("支付密码输入有误，您还可输入4次", dialog().message())
        ok()
        assertEquals("", check.text(R.id.txt0))
        check.keypad("975310")
        waitUntil { UserInfo.changePayPasswordChance == 3 && dialog().message() == "支付密码输入有误，您还可输入3次" }
        ok()
        check.keypad("135790")
        waitUntil { check.isFinishing }
        // A correct entry restores the count to 5 and opens SetPayPasswordActivity.
        assertEquals(5, UserInfo.changePayPasswordChance)
        assertEquals(SetPayPasswordActivity::class.java.name, shadowOf(check).nextStartedActivity.component!!.className)

        // With one chance left, a wrong entry drops the count to 0, closes the keypad screen and
        // opens the phone check. After that, the settings entry also goes straight to the phone
        // check.
        UserInfo.changePayPasswordChance = 1
        val last = validatePayPassword()
        last.keypad("024683")
        waitUntil { last.isFinishing }
        assertEquals(0, UserInfo.changePayPasswordChance)
        assertTrue(next(last) is ValidatePhoneActivity)
        val setting = launch(PasswordSettingActivity::class.java)
        setting.click(R.id.changPayPassword)
        val phone = next(setting)
        assertTrue(phone is ValidatePhoneActivity)
        phone.click(R.id.getVerificationCode)
        waitUntil { phone.findViewById<View>(R.id.verificationCode).isEnabled }
        val code = server.state.codes["13800000001"]!!
        // Picks a code that differs from the real one, so the check must fail with a toast, keep
        // the screen open and start nothing.
        phone.type(R.id.verificationCode, if (code == "0000") "0001" else "0000")
        phone.click(R.id.complete)
        waitUntil { ShadowToast.getTextOfLatestToast() == "手机号与验证码不匹配，请重新获取" }
        assertFalse(phone.isFinishing)
        assertNull(shadowOf(phone).nextStartedActivity)
    }
}
