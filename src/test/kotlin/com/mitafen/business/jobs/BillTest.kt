/*
 * Robolectric tests for making a bill and for payment history. Each test signs in and drives real
 * activities against BackendServer's seeded data. Two tests cover the service picker and its count
 * limits; three cover paged history, its page counter and the record detail. Helpers reach the
 * RecyclerView with id list, its bound rows and the three totals views. Expected figures such as 6
 * services and 20 or 36 records follow from the server's seed.
 */
package com.mitafen.business.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.mitafen.business.Host
import com.mitafen.business.R
import com.mitafen.business.model.bean.CraftsMenService
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.activity.BillHistoryActivity
import com.mitafen.business.view.activity.CreateBillActivity
import com.mitafen.business.view.activity.MainActivity
import com.mitafen.business.view.activity.ServiceRecordDetailActivity
import com.mitafen.business.view.activity.ShowQRCodeActivity
import com.mitafen.business.view.adapter.BaseAdapter
import com.mitafen.business.widget.LoadMoreAndRefreshView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BillTest : Host() {

    private fun Activity.list() = findViewById<RecyclerView>(R.id.list)
    private fun Activity.count() = list().adapter!!.itemCount

    /**
     * Scrolls the row into place and waits until it is bound, so taps reach a live view.
     */
    private fun Activity.row(i: Int) = list().row(i)

    /**
     * A plain performClick with no wait for the 500 ms repeat guard, unlike Host's Activity.tap;
     * repeat taps on the same view need a sleep first.
     */
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Read in this order: item count, total price, then the confirm button's label.
     */
    private fun Activity.totals() = listOf(text(R.id.number), text(R.id.allMoney), text(R.id.confirm))

    @Test
    fun makeBillShowsQrCode() {
        signIn()
        val main = launch(MainActivity::class.java)
        waitUntil { main.findViewById<View>(R.id.createBill) != null }
        main.click(R.id.createBill)
        val bill = next(main)
        // The six services load asynchronously. Confirm stays disabled while nothing is chosen.
        waitUntil { bill.count() == 6 }
        assertFalse(bill.findViewById<View>(R.id.confirm).isEnabled)
        // A category header shows only on the first row of its category, so rows 1, 2, 4 and 5
        // read as empty.
        val heads = (0..5).map { bill.row(it).findViewById<TextView>(R.id.category) }
            .map { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
        assertEquals(listOf("美发", "", "", "美甲", "", ""), heads)
        // add sets row 0 to 1 and plus raises it to 2. These are different views, so the repeat
        // guard does not apply. Row 4 then gets 1, giving three items.
        bill.row(0).tap(R.id.add)
        bill.row(0).tap(R.id.plus)
        bill.row(4).tap(R.id.add)
        assertEquals("2", bill.row(0).txt(R.id.numTxt))
        assertEquals(listOf("共3项", "¥204.50", "去收钱（3）"), bill.totals())
        assertTrue(bill.findViewById<View>(R.id.confirm).isEnabled)
        bill.click(R.id.confirm)
        val qr = next(bill)
        assertTrue(qr is ShowQRCodeActivity)
        // Gson reads untyped JSON numbers as Double, hence 2.0 and 1.0. Only the chosen services
        // appear in the map.
        assertEquals(mapOf("s1" to 2.0, "s5" to 1.0), Gson().fromJson(qr.intent.getStringExtra("DATA"), Map::class.java))
        assertEquals("共3项", qr.text(R.id.billInfo))
        // The image is a BitmapDrawable wrapping the bitmap drawn in initData.
        assertNotNull((qr.findViewById<ImageView>(R.id.qrImage).drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun countFloorsAt0AndCapsAt99() {
        signIn()
        val bill = launch(CreateBillActivity::class.java)
        waitUntil { bill.count() == 6 }
        // add then minus brings row 0 back to 0, and the view swaps back to showing only add.
        bill.row(0).tap(R.id.add)
        bill.row(0).tap(R.id.minus)
        val r0 = bill.row(0)
        assertEquals(View.VISIBLE, r0.findViewById<View>(R.id.add).visibility)
        assertEquals(View.GONE, r0.findViewById<View>(R.id.minus).visibility)
        // Sleeps past the 500 ms guard so this second minus on the same view is not swallowed. The
        // count must stay at 0.
        Thread.sleep(510)
        r0.tap(R.id.minus)
        assertEquals("0", r0.txt(R.id.numTxt))
        assertEquals(listOf("共0项", "¥0.00", "去收钱（0）"), bill.totals())
        assertFalse(bill.findViewById<View>(R.id.confirm).isEnabled)

        // Sets row 1 to 98 directly through the adapter's data instead of tapping 98 times.
        @Suppress("UNCHECKED_CAST")
        val adapter = bill.list().adapter as BaseAdapter<CraftsMenService>
        adapter.mData[1].amount = 98
        adapter.notifyDataSetChanged()
        waitUntil { bill.row(1).txt(R.id.numTxt) == "98" }
        // plus reaches 99. A second plus after the guard, then add, must both leave it at 99.
        bill.row(1).tap(R.id.plus)
        Thread.sleep(510)
        bill.row(1).tap(R.id.plus)
        bill.row(1).tap(R.id.add)
        assertEquals("99", bill.row(1).txt(R.id.numTxt))
        assertEquals(listOf("共1项", "¥268.00", "去收钱（1）"), bill.totals())
    }

    @Test
    fun paymentRecordsByMonthWithPaging() {
        signIn()
        val bill = launch(CreateBillActivity::class.java)
        // rightTxt on the bill screen opens the payment history.
        bill.click(R.id.rightTxt)
        val hist = next(bill)
        assertTrue(hist is BillHistoryActivity)
        // The first page holds 20 records and one loadMore brings the total to 36. After that page
        // loadMoreFun is cleared.
        waitUntil { hist.count() == 20 }
        val load = hist.findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView)
        load.loadMoreFun!!()
        waitUntil { hist.count() == 36 }
        assertNull(load.loadMoreFun)
        val ym = SimpleDateFormat("yyyy-MM", Locale.getDefault())
        // Expected order is the user's records newest first; time holds seconds since the epoch.
        val recs = server.state.records.filter { it.userId == "1001" }.sortedByDescending { it.time.toLong() }
        val months = recs.map { ym.format(Date(it.time.toLong() * 1000)) }
        val heads = recs.indices.map { i ->
            val row = hist.row(i)
            assertEquals(recs[i].customerName, row.txt(R.id.customerName))
            val tag = row.findViewById<TextView>(R.id.timeTag)
            if (tag.visibility == View.VISIBLE) tag.text.toString() else null
        }
        // A month tag shows only on the first row of each month. The current month reads 本月;
        // others read as yyyy-MM followed by 月.
        assertEquals(recs.indices.map { i ->
            if (i > 0 && months[i] == months[i - 1]) null else if (months[i] == ym.format(Date())) "本月" else "${months[i]}月"
        }, heads)
        // The seed spans more than one month, with the newest record in the current one.
        assertEquals("本月", heads[0])
        assertTrue(heads.last { it != null } != "本月")
        // Tapping the newest row opens its detail, passing order id SR1000 as DATA.
        hist.row(0).performClick()
        val detail = next(hist)
        assertTrue(detail is ServiceRecordDetailActivity)
        assertEquals("SR1000", detail.intent.getStringExtra("DATA"))
    }

    @Test
    fun billHistoryPagingCounters() {
        signIn()
        val hist = launch(BillHistoryActivity::class.java)
        val load = hist.findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView)
        waitUntil { hist.count() == 20 }
        // currentPage counts pages loaded so far.
        assertEquals(1, hist.mPresenter.currentPage)
        val user = server.state.user("1001")!!
        // With the user removed, the next page fails with 用户不存在. currentPage must not advance on
        // the failure.
        server.state.users.remove(user)
        load.loadMoreFun!!()
        waitUntil { ShadowToast.getTextOfLatestToast() == "用户不存在" }
        assertEquals("加载失败", hist.text(R.id.loadMoreState))
        assertEquals(1, hist.mPresenter.currentPage)
        // With the user restored, the same loadMore retries page 2 and succeeds.
        server.state.users.add(user)
        load.loadMoreFun!!()
        waitUntil { hist.count() == 36 }
        assertEquals(2, hist.mPresenter.currentPage)
        assertNull(load.loadMoreFun)
        // Refresh goes back to one page and offers more loading again.
        load.refreshFun!!()
        waitUntil { hist.count() == 20 }
        assertEquals(1, hist.mPresenter.currentPage)
        assertNotNull(load.loadMoreFun)

        // User 1002 has no records in the seed, so the history shows its empty view.
        UserInfo.userId = "1002"
        val empty = launch(BillHistoryActivity::class.java)
        waitUntil { empty.findViewById<View>(R.id.noData).visibility == View.VISIBLE }
    }

    @Test
    fun recordDetailShowsEveryField() {
        signIn()
        // Opens the detail screen with an order id as its DATA extra.
        fun open(id: String) = launch(ServiceRecordDetailActivity::class.java,
            Intent(app, ServiceRecordDetailActivity::class.java).putExtra("DATA", id))
        val rec = server.state.records.first { it.orderId == "SR1000" }
        val d = open("SR1000")
        waitUntil { d.findViewById<View>(R.id.content).visibility == View.VISIBLE }
        // Trade time is shown to the minute, formatted from the record's seconds timestamp.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(rec.time.toLong() * 1000))
        assertEquals(listOf(time, "SR1000", "顾客1", "306.00", "微信", "交易成功"),
            listOf(R.id.tradeTime, R.id.orderId, R.id.customerName, R.id.price, R.id.payType, R.id.status).map { d.text(it) })
        val rows = d.findViewById<ViewGroup>(R.id.detailLayout)
        // detailLayout gets one TextView per service line, written as name x count.
        assertEquals(listOf("洗剪吹 x 1", "烫发 x 1"), (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() })

        // An unknown id shows a 账单不存在 toast and keeps the content hidden.
        val missing = open("SR9999")
        waitUntil { ShadowToast.getTextOfLatestToast() == "账单不存在" }
        assertEquals(View.GONE, missing.findViewById<View>(R.id.content).visibility)
    }
}
