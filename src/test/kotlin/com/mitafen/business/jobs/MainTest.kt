/*
 * Exercises MainActivity's tabs, unread badge, business message list and push handling against the
 * fake server reached through Host. Tests sign in, switch collection voice notices off, and launch
 * MainActivity. They then change server.state directly, adding BizMessage rows or marking rows
 * read, and trigger a reload before waiting for the screen to catch up. Pushes are fed in by
 * building PushReceiveService with a JSON payload. Their effects are read from the shadow
 * NotificationManager, the SpeechSynthesizer spoken list and the intents the activity starts.
 */
package com.mitafen.business.jobs

import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.iflytek.cloud.SpeechSynthesizer
import com.igexin.sdk.GTIntentService
import com.mitafen.business.Host
import com.mitafen.business.R
import com.mitafen.business.model.bean.BusinessMessage
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.server.BizMessage
import com.mitafen.business.server.State
import com.mitafen.business.service.PushReceiveService
import com.mitafen.business.service.TTSService
import com.mitafen.business.view.activity.LoginActivity
import com.mitafen.business.view.activity.MainActivity
import com.mitafen.business.view.activity.ServiceRecordDetailActivity
import com.mitafen.business.view.activity.YuYueDetailActivity
import com.mitafen.business.view.adapter.BaseAdapter
import com.mitafen.business.view.fragment.MessageFragment
import com.mitafen.business.widget.LoadMoreAndRefreshView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class MainTest : Host() {

    private fun login() {
        signIn()
        // Collection voice notices start off, so pushNewOrderAndCollection can show that a
        // collection push stays silent until the flag is set to 1.
        UserInfo.collectionNotify = 0
    }

    private fun main(): MainActivity = login().let { launch(MainActivity::class.java) }
    private val MainActivity.badge get() = findViewById<TextView>(R.id.messageNum)
    private fun MainActivity.tab(tag: String) = supportFragmentManager.findFragmentByTag(tag)

    /**
     * Opens the MESSAGE tab and waits until its fragment has a view, because the child fragments
     * are only reachable after that.
     */
    private fun message(main: MainActivity): MessageFragment {
        main.click(R.id.messageLayout)
        waitUntil { main.tab("MESSAGE")?.view != null }
        return main.tab("MESSAGE") as MessageFragment
    }

    private fun MessageFragment.business() = childFragmentManager.findFragmentByTag("BUSINESS")!!.view!!
    private fun View.box() = findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView)
    private fun View.list() = findViewById<RecyclerView>(R.id.list)
    /**
     * Reads the adapter's backing data rather than laid-out rows, so the count includes items that
     * are not on screen.
     */
    private fun RecyclerView.items() = (adapter as BaseAdapter<*>).mData.map { it as BusinessMessage }

    /**
     * Appends an unread message with id 99 for user 1001, dated now, while holding the
     * server.state monitor so the append does not interleave with other code that locks the same
     * object.
     */
    private fun newMessage(type: Int, extra: String) = synchronized(server.state) {
        server.state.messages += BizMessage(99, type, State.format(LocalDateTime.now(), "yyyy-MM-dd HH:mm"),
            "待接单", "新消息", 0, extra, "1001")
    }

    /**
     * Hands the JSON to the push service as UTF-8 bytes under GTIntentService.EXTRA_PAYLOAD, and
     * delivers one start command the way the push SDK would.
     */
    private fun push(json: String) {
        Robolectric.buildService(PushReceiveService::class.java, Intent(app, PushReceiveService::class.java)
            .putExtra(GTIntentService.EXTRA_PAYLOAD, json.toByteArray())).create().startCommand(0, 1)
    }

    // job 6
    @Test
    fun tabsAndUnreadBadge() {
        val main = main()
        // The fixture has 13 unread messages for user 1001.
        waitUntil { main.badge.visibility == View.VISIBLE && main.badge.text.toString() == "13" }
        assertTrue(main.findViewById<View>(R.id.homeTxt).isSelected)
        for ((id, tag) in listOf(R.id.messageLayout to "MESSAGE", R.id.myLayout to "MY", R.id.homeLayout to "HOME")) {
            main.click(id)
            waitUntil { main.tab(tag)?.isVisible == true }
            // Every other tab that has been created must be hidden. mapNotNull skips tabs that
            // have not been created yet.
            assertTrue(listOf("HOME", "MESSAGE", "MY").filter { it != tag }.mapNotNull { main.tab(it) }.all { it.isHidden })
        }
        assertTrue(main.findViewById<View>(R.id.homeImg).isSelected && !main.findViewById<View>(R.id.myImg).isSelected)
        synchronized(server.state) {
            // 87 more unread messages give 13 + 87 = 100, which the badge caps at "99+".
            repeat(87) { server.state.messages += BizMessage(200L + it, 3, "2020-01-01 08:00", "¥1", "x", 0, "100", "1001") }
        }
        main.mPresenter.getMessageCount()
        waitUntil { main.badge.text.toString() == "99+" }
        // Dropping one message leaves 99, which is shown as a plain number.
        server.state.messages.removeAt(server.state.messages.size - 1)
        main.mPresenter.getMessageCount()
        waitUntil { main.badge.text.toString() == "99" }
        server.state.messages.forEach { it.read = 1 }
        main.mPresenter.getMessageCount()
        // Once no message is unread, the badge is hidden.
        waitUntil { main.badge.visibility == View.GONE }
    }

    // job 7
    @Test
    fun businessMessagesPageRefreshMoreAndOpen() {
        val main = main()
        val biz = message(main).business()
        val list = biz.list()
        // The first page holds 20 items, and the first row must also be laid out before it is
        // read.
        waitUntil { list.items().size == 20 && list.findViewHolderForAdapterPosition(0) != null }
        val first = list.row(0)
        assertEquals("预约服务", first.txt(R.id.type))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.dot).visibility)
        // Loading more brings in the remaining 5. A null loadMoreFun then means there are no
        // further pages.
        biz.box().loadMoreFun!!()
        waitUntil { list.items().size == 25 }
        assertNull(biz.box().loadMoreFun)
        newMessage(3, "100")
        biz.box().refreshFun!!()
        // Refreshing reloads page one, so the new message with id 99 is on top, the list is back
        // to 20 items and the badge rises to 14.
        waitUntil { list.items().size == 20 && list.items()[0].id == 99L && main.badge.text.toString() == "14" }
        assertNotNull(biz.box().loadMoreFun)
        // A type 3 message opens YuYueDetailActivity with its extra as DATA. Opening it marks it
        // read, which hides its dot on the server and on the badge.
        list.row(0).performClick()
        val order = shadowOf(main).nextStartedActivity
        assertEquals(YuYueDetailActivity::class.java.name, order.component!!.className)
        assertEquals("100", order.getStringExtra("DATA"))
        waitUntil { main.badge.text.toString() == "13" && list.row(0).findViewById<View>(R.id.dot).visibility == View.GONE }
        assertEquals(1, server.state.messages.first { it.id == 99L }.read)
        // A type 2 message opens ServiceRecordDetailActivity instead, and the badge is checked to
        // stay at 13.
        val pos = list.items().indexOfFirst { it.type == 2 }
        list.row(pos).performClick()
        val record = shadowOf(main).nextStartedActivity
        assertEquals(ServiceRecordDetailActivity::class.java.name, record.component!!.className)
        assertEquals(list.items()[pos].extra, record.getStringExtra("DATA"))
        assertEquals("13", main.badge.text.toString())
    }

    // rules: MessagePresenter counter, first-load failure and retry, failed load-more
    @Test
    fun messagePagingCounterFailureAndRetry() {
        val main = main()
        // With user 9999 the first load fails, the retry view is shown, and the page counter stays
        // at 0.
        UserInfo.userId = "9999"
        val msg = message(main)
        val box = msg.business().box()
        waitUntil { box.findViewById<View>(R.id.loadFail).visibility == View.VISIBLE }
        assertEquals(0, msg.mPresenter.currentPage)
        UserInfo.userId = "1001"
        // Tapping the failure view retries with the real user, and the counter advances to 1.
        box.findViewById<View>(R.id.loadFail).performClick()
        waitUntil { msg.business().list().items().size == 20 }
        assertEquals(1, msg.mPresenter.currentPage)
        UserInfo.userId = "9999"
        // A failed load-more keeps page 1 and the 20 items it already has, and keeps loadMoreFun
        // so that paging can be retried.
        box.loadMoreFun!!()
        waitUntil { box.txt(R.id.loadMoreState) == "加载失败" }
        assertEquals(1, msg.mPresenter.currentPage)
        assertEquals(20, msg.business().list().items().size)
        assertNotNull(box.loadMoreFun)
    }

    // job 8
    @Test
    fun systemAndInteractionTabsShowEmptyView() {
        val msg = message(main())
        for ((id, tag) in listOf(R.id.system to "SYSTEM", R.id.interaction to "INTERACTION")) {
            msg.view!!.findViewById<View>(id).performClick()
            waitUntil { msg.childFragmentManager.findFragmentByTag(tag)?.isVisible == true }
            val v = msg.childFragmentManager.findFragmentByTag(tag)!!.view!!
            // These two tabs load no data and show the shared empty view. The BUSINESS tab stays
            // hidden behind each of them.
            assertEquals(View.VISIBLE, v.findViewById<View>(R.id.noData).visibility)
            assertEquals("暂时没有消息", v.txt(R.id.noDataMessage))
            assertTrue(msg.childFragmentManager.findFragmentByTag("BUSINESS")!!.isHidden)
        }
    }

    // job 27
    @Test
    fun pushNewOrderAndCollection() {
        // spoken is reached through the class, so it is cleared first to drop phrases left by
        // earlier tests.
        SpeechSynthesizer.spoken.clear()
        val main = main()
        val biz = message(main).business()
        waitUntil { biz.list().items().size == 20 && main.badge.text.toString() == "13" }
        main.click(R.id.homeLayout)
        newMessage(1, "1")
        // Code 10001 is a new order. The home tab is shown at this point, and the test checks that
        // the push alone refreshes the badge, the business list and the home dot.
        push("""{"code":"10001","title":"新订单","message":"张女士预约了烫发","extra":"1"}""")
        waitUntil { main.badge.text.toString() == "14" && biz.list().items()[0].id == 99L }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("新订单", shadowOf(nm.getNotification(1)).contentTitle)
        assertEquals(listOf("您有新订单"), SpeechSynthesizer.spoken)
        assertEquals(View.VISIBLE, main.tab("HOME")!!.view!!.findViewById<View>(R.id.dot).visibility)
        push("""{"code":"10002","title":"收款","message":"306.00","extra":"SR1000"}""")
        // The collection push replaces the notification with id 1 rather than adding a second one,
        // and it speaks nothing while collectionNotify is 0.
        waitUntil { shadowOf(nm.getNotification(1)).contentText == "306.00" }
        assertEquals(1, nm.size())
        assertEquals(listOf("您有新订单"), SpeechSynthesizer.spoken)
        UserInfo.collectionNotify = 1
        // With collectionNotify set to 1, the same kind of push is spoken with its amount.
        push("""{"code":"10002","title":"收款","message":"38.00","extra":"SR1001"}""")
        waitUntil { SpeechSynthesizer.spoken.size == 2 }
        assertEquals("爱小助成功收款 38.00元", SpeechSynthesizer.spoken[1])
    }

    // job 27: an order pushed before the speech service is bound still gets its notification
    @Test
    fun pushBeforeSpeechServiceIsBound() {
        // Makes binding TTSService fail, so the push is handled while no speech service is
        // connected.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, TTSService::class.java))
        main()
        push("""{"code":"10001","title":"新订单","message":"张女士预约了烫发","extra":"1"}""")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { nm.getNotification(1) != null }
        assertEquals("新订单", shadowOf(nm.getNotification(1)).contentTitle)
    }

    // job 27: a destroyed MainActivity no longer answers pushes
    @Test
    fun destroyedMainIgnoresPushes() {
        login()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity is destroyed before the 403 push arrives.
        ctl.pause().stop().destroy()
        push("""{"code":"403"}""")
        // Runs everything posted to the main looper, so a late reaction would already have started
        // an activity.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(ctl.get()).nextStartedActivity)
    }

    // job 27: code 403
    @Test
    fun pushExpiredLoginAsksToLogInAgain() {
        login()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctl.get()
        push("""{"code":"403"}""")
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val again = shadowOf(main).nextStartedActivity
        // Code 403 makes MainActivity start an intent that carries DATA "LOGIN_WITH_CONFIRM". The
        // intent is delivered back through newIntent, and that step shows the dialog and clears
        // UserInfo.
        assertEquals("LOGIN_WITH_CONFIRM", again.getStringExtra("DATA"))
        ctl.newIntent(again)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("登录已过期，请重新登录", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("", UserInfo.userId)
        // Confirming the dialog finishes MainActivity and opens LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { main.isFinishing }
        assertTrue(next(main) is LoginActivity)
    }
}
