/*
 * Robolectric tests that drive the reservation-order screens against the server that Host
 * supplies. They check both the on-screen text and the order records in server.state, which they
 * also change directly. Most tests follow the same path through the private helpers. open taps a
 * status tab inside the fragment tagged YUYUE and waits for that tab's first page. items and row
 * read the tab's RecyclerView, and more fires the load-more callback and waits for the larger
 * total. order and detail build an Intent that carries an order id under DATA and launch
 * YuYueDetailActivity, waiting until its content is visible. UserInfo and the server records are
 * shared state, so a test that changes a user id or an order's payTime does so before the screens
 * that read it.
 */
package com.mitafen.business.jobs

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mitafen.business.Host
import com.mitafen.business.R
import com.mitafen.business.model.bean.ReservationOrder
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.server.Order
import com.mitafen.business.server.State
import com.mitafen.business.view.activity.MainActivity
import com.mitafen.business.view.activity.MyOrderActivity
import com.mitafen.business.view.activity.YuYueDetailActivity
import com.mitafen.business.view.adapter.BaseAdapter
import com.mitafen.business.widget.LoadMoreAndRefreshView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class OrderTest : Host() {

    /**
     * Walks two fragment levels. The fragment tagged YUYUE must exist, or the !! fails the test.
     * The tab tagged tag may not be created yet or may have no view; that gives null, so callers
     * can keep polling.
     */
    private fun MyOrderActivity.tab(tag: String) = supportFragmentManager.findFragmentByTag("YUYUE")!!
        .childFragmentManager.findFragmentByTag(tag)?.view

    /** Taps a status tab (null: the first, already open) and waits for its first page of [size] rows. */
    private fun MyOrderActivity.open(tag: String, id: Int?, size: Int): View {
        // The tab button is looked up in the YUYUE fragment's own view, so id must name a button
        // there.
        id?.let { supportFragmentManager.findFragmentByTag("YUYUE")!!.view!!.findViewById<View>(it).performClick() }
        // The row count must match exactly, so size has to be that tab's full first page (2, 20,
        // 1, 4 and 20 in the tab test). A tab shown with any other count is waited on until
        // waitUntil gives up.
        waitUntil { tab(tag)?.isShown == true && tab(tag)!!.list().adapter!!.itemCount == size }
        return tab(tag)!!
    }

    private fun View.list() = findViewById<RecyclerView>(R.id.list)
    private fun View.box() = findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView)
    /**
     * Every adapter entry is cast to ReservationOrder, so a row of another type fails the test
     * with ClassCastException.
     */
    private fun View.items() = (list().adapter as BaseAdapter<*>).mData.map { it as ReservationOrder }
    private fun View.row(pos: Int) = list().row(pos)

    /**
     * Fires the stored load-more callback instead of scrolling. size is the expected total after
     * the new page: 20 plus 5 gives 25 for DAIXIAOFEI. The callback must be null afterwards, so
     * this helper only fits a tab's last page.
     */
    private fun View.more(size: Int) {
        box().loadMoreFun!!()
        waitUntil { items().size == size }
        assertNull(box().loadMoreFun)
    }

    /**
     * The id goes in as a String, the same form the list puts under DATA ("1" in the accept test).
     */
    private fun order(id: String) = Intent(app, YuYueDetailActivity::class.java).putExtra("DATA", id)

    /**
     * A visible R.id.content is the sign these tests use that the order has loaded.
     */
    private fun detail(intent: Intent): YuYueDetailActivity {
        val d = launch(YuYueDetailActivity::class.java, intent)
        waitUntil { d.findViewById<View>(R.id.content).visibility == View.VISIBLE }
        return d
    }

    // job 9
    @Test
    fun reservationOrderTabs() {
        signIn()
        val main = launch(MainActivity::class.java)
        // The home fragment's layout2 tile leads to the order list; next gives the activity it
        // started.
        val home = main.supportFragmentManager.findFragmentByTag("HOME")!!.view!!
        home.findViewById<View>(R.id.layout2).performClick()
        val orders = next(main) as MyOrderActivity
        // The first tab opens without a click and holds only orders 1 and 2, so no load-more
        // callback is offered.
        val daichuli = orders.open("DAICHULI", null, 2)
        assertEquals(listOf(1L, 2L), daichuli.items().map { it.id })
        assertEquals("待接单", daichuli.row(0).txt(R.id.status))
        assertNull(daichuli.box().loadMoreFun)
        // DAIXIAOFEI fills a 20-row first page plus one page of 5, all with status 6, the status
        // an order gets when accepted in the accept test.
        val daixiaofei = orders.open("DAIXIAOFEI", R.id.daixiaofei, 20)
        assertEquals("今日到店", daixiaofei.row(0).txt(R.id.category))
        daixiaofei.more(25)
        assertTrue(daixiaofei.items().all { it.status == 6 })
        assertEquals("已完成", orders.open("YIWANCHENG", R.id.yiwancheng, 1).row(0).txt(R.id.status))
        // Four orders with statuses 3, 4, 5 and 9 share YIQUXIAO. The refuse test shows 4 as
        // refused and 5 as timed out.
        assertEquals(setOf(3, 4, 5, 9), orders.open("YIQUXIAO", R.id.yiquxiao, 4).items().map { it.status }.toSet())
        // QUANBU shows 20 rows, then 12 more for 32. Rows 0 and 2 carry a category heading while
        // row 1 hides its category view.
        val quanbu = orders.open("QUANBU", R.id.quanbu, 20)
        assertEquals("待处理", quanbu.row(0).txt(R.id.category))
        assertEquals(View.GONE, quanbu.row(1).findViewById<View>(R.id.category).visibility)
        assertEquals("其他订单", quanbu.row(2).txt(R.id.category))
        quanbu.more(32)
        val p = orders.mPresenter
        // Each counter is one more than the last page fetched for that type. Tabs that loaded one
        // page read 1; DAIXIAOFEI and QUANBU each loaded a second page and read 2.
        assertEquals(listOf(1, 2, 1, 1, 2), listOf("DAICHULI", "DAIXIAOFEI", "YIWANCHENG", "YIQUXIAO", "QUANBU").map { p.getCurrentPage(it) })
        // TUANGOU is a fragment of the activity itself, not a child of YUYUE. With no data it
        // shows the empty-state view and its message.
        orders.click(R.id.tuanGou)
        waitUntil { orders.supportFragmentManager.findFragmentByTag("TUANGOU")?.isVisible == true }
        val tuanGou = orders.supportFragmentManager.findFragmentByTag("TUANGOU")!!.view!!
        assertEquals(View.VISIBLE, tuanGou.findViewById<View>(R.id.noData).visibility)
        assertEquals("暂时没有消息", tuanGou.txt(R.id.noDataMessage))
    }

    // rules: MyOrderPresenter counters (failure keeps the page, 0 restarts, unknown type throws)
    @Test
    fun orderPagingCounters() {
        signIn()
        // The wait makes sure the activity's own first load of DAICHULI has finished before the
        // test calls the presenter.
        val p = launch(MyOrderActivity::class.java).mPresenter
        waitUntil { p.getCurrentPage("DAICHULI") == 1 }
        var got: List<ReservationOrder>? = null
        var failed = false
        // The last argument is the page to fetch. Page 1 of QUANBU is the 12 rows after the first
        // 20 of 32, and the counter then moves to 2.
        p.getReservationOrderList("QUANBU", { got = it }, {}, 1)
        waitUntil { got != null }
        assertEquals(12, got!!.size)
        assertEquals(2, p.getCurrentPage("QUANBU"))
        // With user id 9999 the request ends in the failure callback, and the counter must keep
        // its 2.
        UserInfo.userId = "9999"
        p.getReservationOrderList("QUANBU", {}, { failed = true })
        waitUntil { failed }
        assertEquals(2, p.getCurrentPage("QUANBU"))
        // UserInfo is global, so the id is put back before the next request.
        UserInfo.userId = "1001"
        got = null
        // Page 0 restarts the list: its first rows are orders 1 and 2 again, and the counter falls
        // back to 1.
        p.getReservationOrderList("QUANBU", { got = it }, {}, 0)
        waitUntil { got != null }
        assertEquals(listOf(1L, 2L), got!!.take(2).map { it.id })
        assertEquals(1, p.getCurrentPage("QUANBU"))
        // Counters are kept per type, so the QUANBU calls leave DAICHULI at 1.
        assertEquals(1, p.getCurrentPage("DAICHULI"))
        // TUANGOU is not a type the presenter pages, so both reading its counter and requesting
        // its list throw.
        assertThrows(Exception::class.java) { p.getCurrentPage("TUANGOU") }
        assertThrows(Exception::class.java) { p.getReservationOrderList("TUANGOU", {}, {}) }
    }

    // job 10
    @Test
    fun acceptOrderShowsPhoneAndRefreshesList() {
        signIn()
        val orders = launch(MyOrderActivity::class.java)
        val daichuli = orders.open("DAICHULI", null, 2)
        // Tapping a row starts the detail with the order id under DATA. Robolectric only records
        // that intent, so the test launches the detail itself.
        daichuli.row(0).performClick()
        val intent = shadowOf(orders).nextStartedActivity
        assertEquals("1", intent.getStringExtra("DATA"))
        val d = detail(intent)
        // While the order is pending, the phone number is masked in the middle; once the order is
        // accepted it is shown in full.
        assertEquals("张女士(139****5678)", d.text(R.id.user))
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.acceptLayout).visibility)
        d.click(R.id.accept)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        waitUntil { d.text(R.id.user) == "张女士(13912345678)" }
        // Acceptance stores status 6, which is why order 1 then leaves DAICHULI.
        assertEquals(6, server.state.order(1)!!.status)
        assertEquals("已接单，等待用户到店", d.text(R.id.status))
        assertEquals(View.GONE, d.findViewById<View>(R.id.acceptLayout).visibility)
        assertEquals(Activity.RESULT_OK, shadowOf(d).resultCode)
        // The detail's RESULT_OK is fed back to the list by hand. The list then reloads DAICHULI,
        // which keeps only order 2.
        shadowOf(orders).receiveResult(intent, Activity.RESULT_OK, null)
        waitUntil { daichuli.items().map { it.id } == listOf(2L) }
    }

    // job 10: refuse with a reason; the 15-minute window (paid 1 min ago stays, 20 min ago times out)
    @Test
    fun refuseWithReasonAndTimeOut() {
        signIn()
        val d1 = detail(order("1"))
        // Order 1 was paid about a minute earlier, so the 15-minute countdown starts near 14:00.
        // The pattern also accepts 13:xx for seconds that pass before the check.
        assertTrue(d1.text(R.id.countDown).matches(Regex("1[34]:\\d\\d")))
        d1.click(R.id.refuse)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.refuseEdit).setText("当天已约满")
        // The five-character reason counts as 5 of a 30-character limit.
        assertEquals("5/30", dialog.findViewById<TextView>(R.id.num).text.toString())
        // In this dialog the button with the cancel id submits the refusal, as the status change
        // that follows shows.
        dialog.findViewById<View>(R.id.cancel).performClick()
        waitUntil { d1.text(R.id.status) == "已拒单" }
        // A refusal stores status 4 and keeps the reason, which the detail repeats in tx3 after a
        // label and four spaces.
        assertEquals(4, server.state.order(1)!!.status)
        assertEquals("当天已约满", server.state.order(1)!!.refuse)
        assertEquals("拒单原因    当天已约满", d1.text(R.id.tx3))
        assertEquals(Activity.RESULT_OK, shadowOf(d1).resultCode)
        // Order 2 was paid 20 minutes earlier, past the 15-minute window. Merely opening it times
        // the order out: status 5 on the server and RESULT_OK from the detail.
        val d2 = launch(YuYueDetailActivity::class.java, order("2"))
        waitUntil { d2.findViewById<View>(R.id.status).isShown && d2.text(R.id.status) == "超时未接单，订单取消" }
        assertEquals(5, server.state.order(2)!!.status)
        assertEquals(Activity.RESULT_OK, shadowOf(d2).resultCode)
    }

    // job 10: the 15-minute countdown ends once the order is accepted
    @Test
    fun acceptedOrderIsNotTimedOut() {
        signIn()
        detail(order("4"))
        // Order 1's window is moved to end about 8 s from now by writing its private payTime
        // through reflection to 15 minutes minus 8 seconds ago.
        val ends = System.currentTimeMillis() + 8000
        Order::class.java.getDeclaredField("payTime").apply { isAccessible = true }
            .set(server.state.order(1)!!, State.format(LocalDateTime.now().minusSeconds(15 * 60 - 8)))
        val d = detail(order("1"))
        // Accepting happens well inside those 8 s.
        d.click(R.id.accept)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        waitUntil { d.text(R.id.status) == "已接单，等待用户到店" }
        // The wait runs to 3 s past the moved deadline. A countdown that kept running after
        // acceptance would have fired by then, changing the status or leaving the 订单状态已变更 toast.
        waitUntil(15) { System.currentTimeMillis() > ends + 3000 }
        assertEquals(6, server.state.order(1)!!.status)
        assertTrue(ShadowToast.getTextOfLatestToast() != "订单状态已变更")
    }
}
