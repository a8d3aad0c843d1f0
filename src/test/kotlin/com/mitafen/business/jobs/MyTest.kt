/*
 * Covers the My tab of MainActivity and the screens it opens: account details and logout, a
 * two-step phone change, shop hours and the booking switch, and notification switches. Each test
 * signs in through Host.signIn, drives a screen by view id, and then checks both the fake server's
 * record for user 1001 or shop 501 and the values cached in UserInfo. Screens are reached either
 * from the My tab through my and fromMy, which take the activity the click started, or by
 * launching the target activity directly. NumberPicker values are set through pick so that the
 * picker's change listener runs.
 */
package com.mitafen.business.jobs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import com.mitafen.business.Host
import com.mitafen.business.R
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyTest : Host() {

    /** The My tab of a fresh MainActivity. */
    private fun my(): Activity {
        signIn()
        val main = launch(MainActivity::class.java)
        main.click(R.id.myLayout)
        // The account entry only exists once the My tab's view has been created.
        waitUntil { main.findViewById<View>(R.id.account) != null }
        return main
    }

    /**
     * Clicks an entry on the My tab and returns the activity that the click started.
     */
    private fun fromMy(entry: Int): Activity = my().let { it.click(entry); next(it) }


    /**
     * Calls NumberPicker's private setValueInternal with notifyChange set to true. The public
     * setValue does not notify the value-change listener, and the screens under test react only
     * through that listener.
     */
    private fun NumberPicker.pick(v: Int) = NumberPicker::class.java
        .getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
        .apply { isAccessible = true }.invoke(this, v, true)

    @Test
    fun myPageShowsUserEntriesCallAndAbout() {
        val main = my()
        assertEquals("阳光美发店", main.text(R.id.name))
        // The head image must come from the shop drawable.
        assertEquals(R.mipmap.dian_pu, shadowOf(main.findViewById<ImageView>(R.id.head).drawable).createdFromResId)
        mapOf(R.id.account to MyAccountActivity::class.java, R.id.shopInfo to ShopInfoActivity::class.java,
            R.id.notify to NotificationSettingActivity::class.java, R.id.feedback to FeedbackActivity::class.java
        ).forEach { (id, cls) ->
            main.click(id)
            // Each entry starts its own activity, and the started intent is consumed so the next
            // check reads a fresh one.
            assertEquals(cls.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        val number = main.text(R.id.phone)
        // Registers a handler for the exact dial intent, because Robolectric's package manager
        // resolves no intents until told to.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer" } })
        main.click(R.id.callPhone)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The call button first asks for confirmation, showing the number in the dialog.
        assertEquals("是否拨打$number", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:$number", dial.data.toString())
        main.click(R.id.about)
        // The about entry opens a screen that shows version 1.0.
        assertEquals("版本号 1.0", next(main).text(R.id.version))
    }

    @Test
    fun myAccountShowsUserAndLogsOut() {
        signIn()
        // A controller is kept so the logout intent can later be delivered back to MainActivity
        // through newIntent.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().click(R.id.myLayout)
        waitUntil { main.get().findViewById<View>(R.id.account) != null }
        main.get().click(R.id.account)
        val account = next(main.get())
        assertEquals("阳光美发店", account.text(R.id.name))
        assertEquals("13800000001", account.text(R.id.phone))
        assertEquals("店铺账号", account.text(R.id.type))
        account.click(R.id.logout)
        waitUntil { UserInfo.userId == "" }
        // Logging out clears the user locally and the token on the server.
        assertEquals(null, server.state.user("1001")!!.token)
        // The intent the account screen started, once delivered to MainActivity, finishes it and
        // opens LoginActivity.
        main.newIntent(shadowOf(account).nextStartedActivity)
        assertTrue(main.get().isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun changePhoneThroughBothSteps() {
        signIn()
        val account = Robolectric.buildActivity(MyAccountActivity::class.java).setup()
        account.get().click(R.id.changePhone)
        val change = next(account.get())
        // The current number is shown with its middle four digits masked.
        assertEquals("138****0001", change.text(R.id.phone))
        change.click(R.id.getVerificationCode)
        waitUntil { change.findViewById<View>(R.id.verificationCode).isEnabled }
        change.type(R.id.verificationCode, server.state.codes["13800000001"]!!)
        change.click(R.id.button)
        // A correct code for the old number moves the same activity on to the bind step, whose
        // title changes.
        waitUntil { change.text(R.id.titleTxt) == "绑定手机号码" }
        change.type(R.id.phone, "13900000009")
        change.tap(R.id.getVerificationCode)
        // Here the code counts as sent once the button shows a seconds countdown.
        waitUntil { change.text(R.id.getVerificationCode).matches(Regex("\\d+s")) }
        change.type(R.id.verificationCode, server.state.codes["13900000009"]!!)
        change.tap(R.id.button)
        waitUntil { change.isFinishing }
        assertEquals("13900000009", server.state.user("1001")!!.mobile)
        assertEquals("13900000009", UserInfo.mobile)
        // Pausing and resuming makes the account screen reread the number, which must now be the
        // new one.
        account.pause().resume()
        assertEquals("13900000009", account.get().text(R.id.phone))
    }

    @Test
    fun changePhoneRefusesCodeOfAnotherPhone() {
        signIn()
        val change = launch(ChangePhoneActivity::class.java)
        change.click(R.id.getVerificationCode)
        waitUntil { change.findViewById<View>(R.id.verificationCode).isEnabled }
        val code = server.state.codes["13800000001"]!!
        // Any four-digit code other than the real one will do. The choice only has to avoid
        // colliding with the real code.
        change.type(R.id.verificationCode, if (code == "0000") "0001" else "0000")
        change.click(R.id.button)
        waitUntil { ShadowToast.getTextOfLatestToast() == "手机号与验证码不匹配，请重新获取" }
        assertEquals("验证手机号码", change.text(R.id.titleTxt))
        ShadowToast.reset()
        change.type(R.id.verificationCode, code)
        change.tap(R.id.button)
        waitUntil { change.text(R.id.titleTxt) == "绑定手机号码" }
        change.type(R.id.phone, "13900000009")
        change.tap(R.id.getVerificationCode)
        waitUntil { change.findViewById<View>(R.id.verificationCode).isEnabled }
        change.type(R.id.verificationCode, server.state.codes["13900000009"]!!)
        // The code was issued for 13900000009 but the phone now reads 13900000008, so the bind is
        // refused and the server keeps the old number.
        change.type(R.id.phone, "13900000008")
        change.tap(R.id.button)
        assertEquals("手机号与验证码不匹配，请重新获取", ShadowToast.getTextOfLatestToast())
        assertFalse(change.isFinishing)
        assertEquals("13800000001", server.state.user("1001")!!.mobile)
    }

    @Test
    fun shopHoursAndBookingSwitchAreSaved() {
        val shop = fromMy(R.id.shopInfo)
        // Hours are shown as opening-closing, with 09:00-21:00 in the fixture.
        assertEquals("09:00-21:00", shop.text(R.id.time))
        shop.click(R.id.chooseTime)
        val sheet = ShadowDialog.getLatestDialog()
        // Picker index 20 on the first picker and 44 on the third give 10:00-22:00, as the next
        // assertions show.
        sheet.findViewById<NumberPicker>(R.id.pickerOne).pick(20)
        sheet.findViewById<NumberPicker>(R.id.pickerThree).pick(44)
        sheet.findViewById<View>(R.id.complete).performClick()
        waitUntil { !sheet.isShowing }
        assertEquals("10:00-22:00", shop.text(R.id.time))
        // The new hours must reach both the shop record on the server and UserInfo.
        server.state.shops.first { it.shopsId == "501" }.run {
            assertEquals("10:00" to "22:00", shopHoursOpen to shopHoursClose)
        }
        assertEquals("10:00", UserInfo.shopHoursOpen)
        val booking = shop.findViewById<View>(R.id.acceptBooking)
        // Selecting the booking switch stores status "0", and clearing it stores "1".
        booking.performClick()
        waitUntil { booking.isSelected }
        assertEquals("0", server.state.shops.first { it.shopsId == "501" }.status)
        shop.tap(R.id.acceptBooking)
        waitUntil { !booking.isSelected }
        assertEquals("1", server.state.shops.first { it.shopsId == "501" }.status)
        assertEquals("1", UserInfo.status)
    }

    @Test
    fun closingTimeNotAfterOpeningIsRefused() {
        signIn()
        val shop = launch(ShopInfoActivity::class.java)
        shop.click(R.id.chooseTime)
        val sheet = ShadowDialog.getLatestDialog()
        val complete = sheet.findViewById<View>(R.id.complete)
        assertTrue(complete.isEnabled)
        // With the same index 44 on both pickers, a closing time equal to the opening time
        // disables complete. Raising the third picker to 45 enables it, so closing must be
        // strictly later.
        sheet.findViewById<NumberPicker>(R.id.pickerOne).pick(44)
        assertFalse(complete.isEnabled)
        sheet.findViewById<NumberPicker>(R.id.pickerThree).pick(44)
        assertFalse(complete.isEnabled)
        sheet.findViewById<NumberPicker>(R.id.pickerThree).pick(45)
        assertTrue(complete.isEnabled)
    }

    @Test
    fun notificationSwitchesAreSaved() {
        val setting = fromMy(R.id.notify)
        // The push-notification screen shows only the general switch and hides the order switch.
        setting.click(R.id.notification)
        val push = next(setting)
        assertEquals(View.VISIBLE, push.findViewById<View>(R.id.notificationLayout).visibility)
        assertEquals(View.GONE, push.findViewById<View>(R.id.orderNotifyLayout).visibility)
        push.click(R.id.notification)
        waitUntil { !push.findViewById<View>(R.id.notification).isSelected }
        // Turning the switch off saves 0 both on the server and in UserInfo.
        assertEquals(0, server.state.user("1001")!!.notification)
        assertEquals(0, UserInfo.notification)
        setting.click(R.id.voiceNotify)
        val voice = next(setting)
        // The voice screen shows the collection switch. Turning off both the order and collection
        // switches saves 0 for both on the server and in UserInfo.
        assertEquals(View.VISIBLE, voice.findViewById<View>(R.id.collectNotifyLayout).visibility)
        voice.click(R.id.orderNotify)
        waitUntil { !voice.findViewById<View>(R.id.orderNotify).isSelected }
        voice.click(R.id.collectNotify)
        waitUntil { !voice.findViewById<View>(R.id.collectNotify).isSelected }
        server.state.user("1001")!!.run { assertEquals(0 to 0, orderNotify to collectionNotify) }
        assertEquals(0 to 0, UserInfo.orderNotify to UserInfo.collectionNotify)
        // Turning the order switch back on saves 1.
        voice.tap(R.id.orderNotify)
        waitUntil { voice.findViewById<View>(R.id.orderNotify).isSelected }
        assertEquals(1, server.state.user("1001")!!.orderNotify)
    }
}
