/*
 * Robolectric tests for coupons. They cover entering a code by camera scan or by typing, redeeming
 * it, browsing redeemed coupons by day with paging, and the trade-data chart. unused and used each
 * turn a number into a 36-character code, taking one and three digits respectively. Other helpers
 * reach the scanner or the main screen, open the detail screen from a server coupon, and wait for
 * a day fragment to hold a given row count. Server state is read to check outcomes and changed
 * mid-test to force failures.
 */
package com.mitafen.business.jobs

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.BottomSheetDialog
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.liuchang.qrcode.CaptureHandler
import com.mitafen.business.Host
import com.mitafen.business.R
import com.mitafen.business.model.bean.Coupon
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.server.CouponItem
import com.mitafen.business.view.activity.CouponDetailActivity
import com.mitafen.business.view.activity.CouponHistoryActivity
import com.mitafen.business.view.activity.InputCodeActivity
import com.mitafen.business.view.activity.MainActivity
import com.mitafen.business.view.activity.ScanCodeActivity
import com.mitafen.business.view.fragment.CouponHistoryFragment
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CouponTest : Host() {

    private fun unused(n: Int) = "c0c0c0c0-0000-4000-8000-00000000000$n"
    private fun used(n: Int) = "c2c2c2c2-0000-4000-8000-000000000$n"

    private fun home(): Activity {
        signIn()
        val main = launch(MainActivity::class.java)
        waitUntil { main.findViewById<View>(R.id.dataLayout) != null }
        return main
    }

    /**
     * Polls for the start, because the next screen opens only after the server answers.
     */
    private fun opened(from: Activity): Activity {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        return next(from)
    }

    /**
     * Builds the Coupon parcel from the server's current record of that code.
     */
    private fun detail(code: String) = launch(CouponDetailActivity::class.java,
        Intent(app, CouponDetailActivity::class.java).putExtra("DATA",
            server.state.coupon(code)!!.run { Coupon(subNumber, subType, expirationEnd, status, updated) }))

    /**
     * The use button's label and enabled state, compared as a pair.
     */
    private fun Activity.button() = findViewById<TextView>(R.id.use).let { it.text.toString() to it.isEnabled }

    private fun scanner(): Activity {
        val main = home()
        // Grants the camera permission up front so saomaLayout opens the scanner. Each
        // SurfaceHolder callback is then sent surfaceCreated, as a real surface would do.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.click(R.id.saomaLayout)
        val scan = next(main)
        assertTrue(scan is ScanCodeActivity)
        val holder = shadowOf(scan.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        return scan
    }

    /**
     * Polls until the fragment with this tag exists, has a view, and its list holds exactly rows
     * items.
     */
    private fun AppCompatActivity.frag(tag: String, rows: Int): CouponHistoryFragment {
        waitUntil { (supportFragmentManager.findFragmentByTag(tag) as CouponHistoryFragment?)?.view
            ?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == rows }
        return supportFragmentManager.findFragmentByTag(tag) as CouponHistoryFragment
    }

    private fun CouponHistoryFragment.codes(): List<String> {
        val list = requireView().findViewById<RecyclerView>(R.id.list)
        // Returns the row codes in adapter order, scrolling each row into place first.
        return (0 until list.adapter!!.itemCount).map { list.row(it).txt(R.id.code) }
    }

    private fun CouponHistoryFragment.load() = requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView)

    @Test
    fun scanCouponOpensDetail() {
        val scan = scanner()
        // Hands decoded text straight to the current CaptureHandler, as if the camera had read it.
        CaptureHandler.current!!.decode("SDai://coupon?code=1/${unused(1)}")
        val d = opened(scan)
        assertTrue(d is CouponDetailActivity)
        assertEquals("洗剪吹体验券", d.text(R.id.commodityName))
        // Expiry is shown as stored on the server, and an unused coupon offers an enabled 使用.
        assertEquals(server.state.coupon(unused(1))!!.expirationEnd, d.text(R.id.availableDate))
        assertEquals("使用" to true, d.button())
    }

    @Test
    fun unreadableScansShowDialog() {
        val scan = scanner()
        // Text that is not a coupon link, lacks a usable code, or names a code the server does not
        // know each raise the 无法识别 dialog. Its positive button closes it before the next text.
        for (text in listOf("hello", "SDai://coupon?code=abc", "SDai://coupon", "SDai://coupon?code=1/nope")) {
            CaptureHandler.current!!.decode(text)
            waitUntil {
                (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                    ?.findViewById<TextView>(R.id.alertTitle)?.text == "无法识别"
            }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // After the loop, the latest toast is 无效的券码 and no screen has been started.
        assertEquals("无效的券码", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(scan).nextStartedActivity)
    }

    @Test
    fun typedCodeOpensDetail() {
        val main = home()
        main.click(R.id.shumaLayout)
        val input = next(main)
        val code = input.findViewById<EditText>(R.id.code)
        val search = input.findViewById<View>(R.id.search)
        // Search turns on only at exactly 36 characters. 35 characters, or 37 with a trailing
        // space, keep it off.
        code.setText(unused(2).drop(1))
        assertFalse(search.isEnabled)
        code.setText(unused(2) + " ")
        assertFalse(search.isEnabled)
        code.setText(unused(2))
        assertTrue(search.isEnabled)
        search.performClick()
        val d = opened(input)
        assertEquals(server.state.coupon(unused(2))!!.subType, d.text(R.id.commodityName))
        assertEquals("使用" to true, d.button())
    }

    @Test
    fun useCouponMarksItUsed() {
        // Sets only these user fields rather than calling signIn.
        UserInfo.userId = "1001"; UserInfo.groupId = "2"; UserInfo.name = "阳光美发店"
        // A status 1 coupon shows 不可使用 and a status 2 coupon shows 已使用, both disabled.
        assertEquals("不可使用" to false, detail("c1c1c1c1-0000-4000-8000-000000000001").button())
        assertEquals("已使用" to false, detail(used(100)).button())
        val d = detail(unused(1))
        assertEquals("阳光美发店", d.text(R.id.name))
        assertEquals("使用" to true, d.button())
        d.click(R.id.use)
        // Redeeming stores status 2 and user 1001 as usedBy on the server.
        waitUntil { d.button() == "已使用" to false }
        assertEquals(2, server.state.coupon(unused(1))!!.status)
        assertEquals("1001", server.state.coupon(unused(1))!!.usedBy)
    }

    @Test
    fun unknownCodeStaysAndUsedMeanwhileFails() {
        UserInfo.userId = "1001"; UserInfo.groupId = "2"
        val input = launch(InputCodeActivity::class.java)
        // A well-formed code the server lacks: the toast appears and the input screen stays open.
        input.findViewById<EditText>(R.id.code).setText("f".repeat(36))
        input.click(R.id.search)
        waitUntil { ShadowToast.getTextOfLatestToast() == "无效的券码" }
        assertNull(shadowOf(input).nextStartedActivity)
        assertFalse(input.isFinishing)

        val d = detail(unused(3))
        // Marks the coupon used on the server after the screen opened, so redeeming fails with
        // 该券已使用 and the button stays 使用.
        server.state.coupon(unused(3))!!.status = 2
        d.click(R.id.use)
        waitUntil { ShadowToast.getTextOfLatestToast() == "该券已使用" }
        assertEquals("使用" to true, d.button())
    }

    @Test
    fun couponHistoryByDay() {
        UserInfo.userId = "1001"; UserInfo.shopsId = "501"
        val h = launch(CouponHistoryActivity::class.java)
        // Each day tab is a fragment tagged TODAY, YESTERDAY, ALL_DAY or OTHER_DAY. Codes are
        // listed in descending number order within a day.
        assertEquals(listOf(102, 101, 100).map(::used), h.frag("TODAY", 3).codes())
        h.click(R.id.yesterday)
        val yesterday = h.frag("YESTERDAY", 4)
        assertEquals(listOf(203, 202, 201, 200).map(::used), yesterday.codes())
        // Yesterday's four rows fit in one page, so no further load is offered.
        assertNull(yesterday.load().loadMoreFun)
        h.click(R.id.allDay)
        val all = h.frag("ALL_DAY", 10)
        // ALL_DAY shows 10 per page; the second page adds 7, making 17, and ends paging.
        all.load().loadMoreFun!!()
        waitUntil { all.mAdapter.itemCount == 17 }
        assertNull(all.load().loadMoreFun)
        // Compared by last three digits: today's, then yesterday's, then the 300 series.
        assertEquals(listOf(102, 101, 100, 203, 202, 201, 200) + (300..309), all.codes().map { it.takeLast(3).toInt() })

        h.click(R.id.otherDay)
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // Picks the day three days back on the year, month and day pickers. The change listener is
        // called by hand, because setting NumberPicker.value does not fire it.
        val day = LocalDate.now().minusDays(3)
        listOf(R.id.pickerOne to day.year, R.id.pickerTwo to day.monthValue, R.id.pickerThree to day.dayOfMonth).forEach { (id, v) ->
            val picker = dialog.findViewById<NumberPicker>(id)!!
            val old = picker.value
            picker.value = v
            shadowOf(picker).onValueChangeListener.onValueChange(picker, old, v)
        }
        dialog.findViewById<View>(R.id.complete)!!.performClick()
        // The chosen day shows as year/MM/dd and lists only coupon 301.
        assertEquals("%d/%02d/%02d".format(day.year, day.monthValue, day.dayOfMonth), h.text(R.id.otherDay))
        assertEquals(listOf(used(301)), h.frag("OTHER_DAY", 1).codes())
    }

    @Test
    fun couponPagingFollowsTotalPage() {
        UserInfo.userId = "1001"; UserInfo.shopsId = "501"
        // Adds three redeemed coupons for shop 501, so ALL_DAY holds exactly 20, two full pages.
        repeat(3) { server.state.coupons += CouponItem(used(400 + it), "洗剪吹体验券", "2099-01-01", 2, "1000000000", "501", "1001") }
        val h = launch(CouponHistoryActivity::class.java)
        h.click(R.id.allDay)
        val all = h.frag("ALL_DAY", 10)
        // With 10 of 20 shown, a second page is still offered. After that page, paging stops even
        // though the page was full.
        assertNotNull(all.load().loadMoreFun)
        all.load().loadMoreFun!!()
        waitUntil { all.mAdapter.itemCount == 20 }
        assertNull(all.load().loadMoreFun)
        // Refresh returns to page one. Loading again must give the same 20, ending with code 402.
        all.load().refreshFun!!()
        waitUntil { all.mAdapter.itemCount == 10 }
        assertNotNull(all.load().loadMoreFun)
        all.load().loadMoreFun!!()
        waitUntil { all.mAdapter.itemCount == 20 }
        assertEquals(used(402), all.mAdapter.mData.last().subNumber)
    }

    @Test
    fun tradeDataChartAndTimeRange() {
        val main = home()
        main.click(R.id.dataLayout)
        val t = next(main)
        val chart = t.findViewById<LineChart>(R.id.chart)
        // One data set of 31 points, where x is the day and y is day × 1000.
        val points = chart.data!!.dataSets.single().values
        assertEquals((1..31).map { it.toFloat() to it * 1000f }, points.map { it.x to it.y })
        // x = 5 is labelled 01-5.
        assertEquals("01-5", chart.xAxis.valueFormatter!!.getFormattedValue(5f, chart.xAxis))
        val orange = t.resources.getColor(R.color.orange)
        // Popup rows drawn in the orange color mark the selected range.
        fun marked(): List<String> {
            val rows = shadowOf(app).latestPopupWindow.contentView as ViewGroup
            return (0 until rows.childCount).map { rows.getChildAt(it) as TextView }
                .filter { it.currentTextColor == orange }.map { it.text.toString() }
        }
        t.click(R.id.timeLayout)
        assertEquals(listOf("今日"), marked())
        (shadowOf(app).latestPopupWindow.contentView as ViewGroup).getChildAt(2).performClick()
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
        Thread.sleep(510)
        t.click(R.id.timeLayout)
        assertEquals(listOf("近7天"), marked())
    }
}
