/*
 * Drives LoginActivity under Robolectric against the fake server reached through Host, covering
 * SMS-code login, password login, role choice, phone binding and input limits. Each test fills
 * fields by view id and reads the code the server stored in server.state.codes for that phone.
 * Successful flows wait for the activity to finish, check that the next activity is MainActivity,
 * and check that UserInfo holds the server user's id and token. Failure flows instead wait for a
 * toast and check that UserInfo.userId is still empty. sendCode and passwordLogin bundle the two
 * entry flows that several tests share.
 */
package com.mitafen.business.jobs

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.mitafen.business.Host
import com.mitafen.business.R
import com.mitafen.business.model.bean.Role
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.model.http.LoginData
import com.mitafen.business.view.activity.LoginActivity
import com.mitafen.business.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest : Host() {

    @Test
    fun smsLoginWithOneRoleOpensMain() {
        val login = launch(LoginActivity::class.java)
        val getCode = login.findViewById<android.view.View>(R.id.getVerificationCode)
        // A ten-digit number keeps the get-code button disabled, while the eleven-digit number on
        // the next line enables it.
        login.findViewById<EditText>(R.id.phone).setText("1380000000")
        assertFalse(getCode.isEnabled)
        login.findViewById<EditText>(R.id.phone).setText("13800000001")
        assertTrue(getCode.isEnabled)
        getCode.performClick()
        // Both conditions are awaited before typing: the code exists only once the request has
        // reached the server, and the code field is enabled only after the activity has handled
        // the reply.
        waitUntil { server.state.codes["13800000001"] != null && login.findViewById<EditText>(R.id.verificationCode).isEnabled }
        login.findViewById<EditText>(R.id.verificationCode).setText(server.state.codes["13800000001"])
        // Phone 13800000001 maps to one role, so login goes straight to MainActivity without a
        // role list.
        login.click(R.id.login)
        waitUntil { login.isFinishing }
        val main = next(login)
        assertTrue(main is MainActivity)
        assertEquals("1001", UserInfo.userId)
        // The token cached on the client must be the same one the server issued to user 1001.
        assertEquals(UserInfo.token, server.state.user("1001")!!.token)
    }

    /**
     * Sets the text of the EditText with this id below the receiver. It works on a fragment's root
     * view as well as on a window's decor view.
     */
    private fun View.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /**
     * Types the phone number, taps get-code, waits as in smsLoginWithOneRoleOpensMain, and returns
     * the code the server stored for that number.
     */
    private fun sendCode(root: View, phone: String): String {
        root.type(R.id.phone, phone)
        root.findViewById<View>(R.id.getVerificationCode).performClick()
        waitUntil { server.state.codes[phone] != null && root.findViewById<View>(R.id.verificationCode).isEnabled }
        return server.state.codes[phone]!!
    }

    /**
     * Switches to the password form before filling the username and password fields, then submits.
     * The caller waits for the outcome.
     */
    private fun passwordLogin(user: String, password: String) = launch(LoginActivity::class.java).apply {
        click(R.id.passwordLogin)
        window.decorView.type(R.id.username, user)
        window.decorView.type(R.id.password, password)
        click(R.id.login)
    }

    @Test
    fun smsLoginWithTwoRolesChoosesOne() {
        val login = launch(LoginActivity::class.java)
        login.window.decorView.type(R.id.verificationCode, sendCode(login.window.decorView, "13800000002"))
        login.click(R.id.login)
        // Phone 13800000002 has two roles, so the activity shows a role list instead of finishing.
        // A child count of 2 means the list has been laid out.
        waitUntil { login.findViewById<RecyclerView>(R.id.list)?.childCount == 2 }
        val roles = login.findViewById<RecyclerView>(R.id.list)
        val row = { i: Int -> roles.getChildAt(i) }
        assertEquals("craft01", row(0).findViewById<TextView>(R.id.roleName).text)
        assertEquals("dealer01", row(1).findViewById<TextView>(R.id.roleName).text)
        // After a server login the first role comes preselected.
        assertTrue(row(0).isSelected && !row(1).isSelected)
        // Selection is single: picking row 1 clears row 0.
        row(1).performClick()
        waitUntil { row(1).isSelected }
        assertFalse(row(0).isSelected)
        // Confirming logs in as the selected role, so the user becomes 1003 rather than the first
        // row's account.
        login.click(R.id.confirm)
        waitUntil { login.isFinishing }
        assertTrue(next(login) is MainActivity)
        assertEquals("1003", UserInfo.userId)
        assertEquals("王经理", UserInfo.name)
        assertEquals(UserInfo.token, server.state.user("1003")!!.token)
    }

    @Test
    fun passwordLoginRemembersUsername() {
        val login = passwordLogin("shop01", "123456")
        waitUntil { login.isFinishing }
        assertTrue(next(login) is MainActivity)
        assertEquals("1001", UserInfo.userId)
        assertEquals(UserInfo.token, server.state.user("1001")!!.token)
        // No log message may contain the password that was typed.
        assertTrue(ShadowLog.getLogs().none { "123456" in it.msg })
        // A second launch must remember shop01: the moreUser toggle is visible, and its popup
        // lists the name as its first child.
        val again = launch(LoginActivity::class.java)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.moreUser).visibility)
        again.click(R.id.passwordLogin)
        again.click(R.id.moreUser)
        val item = (shadowOf(app).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as TextView
        assertEquals("shop01", item.text.toString())
        // Picking the popup entry copies the name into the username field.
        item.performClick()
        assertEquals("shop01", again.text(R.id.username))
    }

    @Test
    fun passwordLoginWithoutPhoneBindsOne() {
        val login = passwordLogin("nophone", "123456")
        // An account with no phone gets the BindPhone fragment instead of finishing. The wait
        // lasts until that fragment's view exists.
        waitUntil { login.supportFragmentManager.findFragmentByTag(LoginActivity.BindPhone)?.view != null }
        val bind = login.supportFragmentManager.findFragmentByTag(LoginActivity.BindPhone)!!.view!!
        bind.type(R.id.verificationCode, sendCode(bind, "13900000004"))
        bind.findViewById<View>(R.id.complete).performClick()
        waitUntil { login.isFinishing }
        assertTrue(next(login) is MainActivity)
        // Binding writes the new number both to server user 1004 and to UserInfo.
        assertEquals("13900000004", server.state.user("1004")!!.mobile)
        assertEquals("13900000004", UserInfo.mobile)
    }

    @Test
    fun smsLoginRefusesMismatchAndPhoneWithoutRole() {
        val login = launch(LoginActivity::class.java)
        val root = login.window.decorView
        sendCode(root, "13800000001")
        root.type(R.id.phone, "13800000002")
        // The code was issued for 13800000001, but the phone field now reads 13800000002, so login
        // is refused with the mismatch toast.
        root.type(R.id.verificationCode, server.state.codes["13800000001"]!!)
        login.click(R.id.login)
        assertEquals("手机号与验证码不匹配，请重新获取", ShadowToast.getTextOfLatestToast())
        // Clearing the toast keeps the wait further down from matching the toast left by this
        // step.
        ShadowToast.reset()
        root.type(R.id.phone, "13800000001")
        // Produces a four-digit code that differs from the real one. For example, "0417" becomes
        // "0418", and "9999" wraps to "0000".
        root.type(R.id.verificationCode, "%04d".format((server.state.codes["13800000001"]!!.toInt() + 1) % 10000))
        login.tap(R.id.login)
        waitUntil { ShadowToast.getTextOfLatestToast() == "手机号与验证码不匹配，请重新获取" }
        val other = launch(LoginActivity::class.java)
        // 13900000009 receives a code but has no account, so login stops at the unbound toast.
        other.window.decorView.type(R.id.verificationCode, sendCode(other.window.decorView, "13900000009"))
        other.click(R.id.login)
        waitUntil { ShadowToast.getTextOfLatestToast() == "该手机号未绑定账号" }
        assertFalse(login.isFinishing || other.isFinishing)
        // None of the three attempts may sign anyone in.
        assertEquals("", UserInfo.userId)
    }

    @Test
    fun passwordLengthBoundsAndWrongPassword() {
        // A wrong password for shop01 keeps the activity open and leaves no user cached.
        val login = passwordLogin("shop01", "654321")
        waitUntil { ShadowToast.getTextOfLatestToast() == "用户名或密码错误" }
        assertFalse(login.isFinishing)
        assertEquals("", UserInfo.userId)
        // A failed login must not add the username to the remembered list.
        assertTrue(UserInfo.userList.isEmpty())
        // Passwords of length 6 through 16 enable login; 5 and 17 disable it.
        for ((len, ok) in listOf(5 to false, 6 to true, 16 to true, 17 to false)) {
            login.window.decorView.type(R.id.password, "1".repeat(len))
            assertEquals(ok, login.findViewById<View>(R.id.login).isEnabled)
        }
        // A username of only a space counts as empty and disables login.
        login.window.decorView.type(R.id.username, " ")
        assertFalse(login.findViewById<View>(R.id.login).isEnabled)
    }

    @Test
    fun leavingBindPhoneBeforeCountdownStarts() {
        val login = passwordLogin("nophone", "123456")
        waitUntil { login.supportFragmentManager.findFragmentByTag(LoginActivity.BindPhone)?.view != null }
        val bind = login.supportFragmentManager.findFragmentByTag(LoginActivity.BindPhone)!!.view!!
        sendCode(bind, "13900000004")
        // Once the code is sent, the button shows the has_send_message text rather than a seconds
        // countdown.
        assertEquals(login.getString(R.string.has_send_message), bind.txt(R.id.getVerificationCode))
        bind.findViewById<View>(R.id.back).performClick()
        // Advances the main looper five seconds, so delayed work scheduled by sending runs after
        // the fragment has been removed. Any exception it throws fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(login.supportFragmentManager.findFragmentByTag(LoginActivity.BindPhone))
        // Going back removes BindPhone and shows the Login fragment again.
        assertFalse(login.supportFragmentManager.findFragmentByTag(LoginActivity.Login)!!.isHidden)
    }

    @Test
    fun closingLoginBeforeCountdownStarts() {
        // A controller is used so the test can pause, stop and destroy the activity itself.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        sendCode(login.window.decorView, "13800000001")
        assertEquals(login.getString(R.string.has_send_message), login.text(R.id.getVerificationCode))
        controller.pause().stop().destroy()
        // There is no assertion: the test passes if delayed send work runs without throwing after
        // the activity is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    @Test
    fun chooseRoleListsRoleWithoutDetails() {
        val login = launch(LoginActivity::class.java)
        val shop = Role("阳光美发店", "阳光美发店", null, false, "21:00", "09:00", "501", "1", null)
        // The presenter's role list is set directly, bypassing the server. The second entry
        // carries no Role details, and the list must still show it by name.
        login.mPresenter.roleList = listOf(
            LoginData("shop01", "1001", "2", "13800000001", 0, 1, 1, 1, shop),
            LoginData("dealer01", "1003", "1", "13800000001", 0, 1, 1, 1, null))
        login.toChooseRole()
        waitUntil { login.findViewById<RecyclerView>(R.id.list)?.childCount == 2 }
        val roles = login.findViewById<RecyclerView>(R.id.list)
        assertEquals("dealer01", roles.getChildAt(1).txt(R.id.roleName))
        // Unlike the list built after a server login, this list starts with no row selected.
        assertFalse(roles.getChildAt(0).isSelected || roles.getChildAt(1).isSelected)
        roles.getChildAt(0).performClick()
        waitUntil { roles.getChildAt(0).isSelected }
        assertFalse(roles.getChildAt(1).isSelected)
        roles.getChildAt(1).performClick()
        // Clicking row 1 must clear row 0's selection.
        waitUntil { !roles.getChildAt(0).isSelected }
    }
}
