/*
 * Shows one tab of reservation orders as a paged list whose rows are filled by order status and
 * grouped under headers chosen by the tab's type string. The type string is stored by getInstance
 * and read back in onCreate. initView sets up the list and the pull-to-refresh callback. initData
 * then borrows the parent YuYueOrderFragment's presenter, records today's date and loads page 0.
 * initRefresh and the load-more callback move presenter results into the Adapter. Adapter.bindData
 * compares each row with the previous row in mData to decide headers, so it relies on the
 * presenter's ordering. A successful return from the detail screen makes the parent refresh its
 * children.
 */
package com.mitafen.business.view.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.ReservationOrder
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.presenter.MyOrderPresenter
import com.mitafen.business.utils.ImageUtils
import com.mitafen.business.view.adapter.BaseAdapter
import com.mitafen.business.view.base.BaseFragment
import com.mitafen.business.view.activity.YuYueDetailActivity
import com.mitafen.business.widget.LoadMoreAndRefreshView

import java.util.Calendar

import kotlinx.android.synthetic.main.fragment_yuyue_child.*
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.support.v4.startActivityForResult

class YuYueChildFragment : BaseFragment() {
    override val layout = R.layout.fragment_yuyue_child

    companion object {
        /**
         * Arguments survive when the system recreates the fragment, so the type travels in the
         * Bundle rather than a constructor parameter.
         */
        fun getInstance(type: String): YuYueChildFragment {
            val f = YuYueChildFragment()
            val bundle = Bundle()
            bundle.putString("type", type)
            f.arguments = bundle
            return f
        }
    }

    private lateinit var type: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires creation through getInstance; the "type" argument carries the type string that
        // selects the list and the header rules.
        type = arguments!!.getString("type")
    }

    /**
     * Inner class, so bindData can read the fragment's type, year, month, isToday and start
     * activities from the fragment.
     */
    inner class Adapter(override val layout: Int) : BaseAdapter<ReservationOrder>() {

        @SuppressLint("SetTextI18n")
        override fun bindData(view: View, data: ReservationOrder, position: Int) {
            // Opens the detail screen with request code 0 and the order id as a string;
            // onActivityResult reacts only to that code.
            view.onClickNoRepeat {
                startActivityForResult<YuYueDetailActivity>(0, "DATA" to data.id.toString())
            }
            ImageUtils.loadCircleWithPlaceHold(activity, view.findViewById(R.id.customerImg), data.userImg, null)
            view.findViewById<TextView>(R.id.customerName).text = data.userName
            // 0 hides the sex icon; 1 and 2 show it and pick the image.
            when (data.userSex) {
                0 -> {
                    view.findViewById<ImageView>(R.id.customerSex).visibility = View.GONE
                }
                1 -> {
                    view.findViewById<ImageView>(R.id.customerSex).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.customerSex).imageResource = R.mipmap.male
                }
                2 -> {
                    view.findViewById<ImageView>(R.id.customerSex).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.customerSex).imageResource = R.mipmap.female
                }
            }
            view.findViewById<TextView>(R.id.tx1).text = "预约项目"
            view.findViewById<TextView>(R.id.tx4).text = data.reservationName
            view.findViewById<TextView>(R.id.tx2).text = "预约时间"
            view.findViewById<TextView>(R.id.tx5).text = data.reservationTime
            // Status picks the third label, its value and the status text. Amounts use two
            // decimals, so reservationMoney 12.5 shows as "¥12.50". Status 8 shows price with the
            // reservation fee inside, e.g. price 100 and reservationMoney 20 give
            // "¥100.00(含20.00元预约费)".
            when (data.status) {
                2 -> {
                    view.findViewById<TextView>(R.id.tx3).text = "预付费用"
                    view.findViewById<TextView>(R.id.tx6).text = "¥${String.format("%.2f", data.reservationMoney)}"
                    view.findViewById<TextView>(R.id.status).text = "待接单"
                }
                3,
                7 -> {
                    view.findViewById<TextView>(R.id.tx3).text = "取消原因"
                    view.findViewById<TextView>(R.id.tx6).text = data.result
                    view.findViewById<TextView>(R.id.status).text = "用户取消"
                }
                4 -> {
                    view.findViewById<TextView>(R.id.tx3).text = "拒绝原因"
                    view.findViewById<TextView>(R.id.tx6).text = data.result
                    view.findViewById<TextView>(R.id.status).text = "已拒单"
                }
                5 -> {
                    view.findViewById<TextView>(R.id.tx3).text = "取消原因"
                    view.findViewById<TextView>(R.id.tx6).text = "超时未接单，系统自动关闭"
                    view.findViewById<TextView>(R.id.status).text = "超时未接单"
                }
                6 -> {
                    view.findViewById<TextView>(R.id.tx3).text = "预付费用"
                    view.findViewById<TextView>(R.id.tx6).text = "¥${String.format("%.2f", data.reservationMoney)}"
                    view.findViewById<TextView>(R.id.status).text = "待消费"
                }
                8 -> {
                    view.findViewById<TextView>(R.id.tx3).text = "支付费用"
                    view.findViewById<TextView>(R.id.tx6).text = "¥${String.format("%.2f", data.price)}(含${String.format("%.2f", data.reservationMoney)}元预约费)"
                    view.findViewById<TextView>(R.id.status).text = "已完成"
                }
                9 -> {
                    view.findViewById<TextView>(R.id.tx3).text = "违约费用"
                    view.findViewById<TextView>(R.id.tx6).text = "¥${String.format("%.2f", data.reservationMoney)}"
                    view.findViewById<TextView>(R.id.status).text = "逾期未到店"
                }
            }
            // The type string picks the header rules. When a row shows its category header, its
            // divider line is hidden, and the reverse.
            when (type) {
                "QUANBU" -> {
                    val category = view.findViewById<TextView>(R.id.category)
                    val line = view.findViewById<View>(R.id.line)
                    // The headers only come out as groups if status-2 rows come first. For
                    // example, statuses [2,2,6,8] give a "待处理" header at 0, an "其他订单" header at 2
                    // and dividers at 1 and 3. If row 0 isn't status 2, its header already reads
                    // "其他订单".
                    when {
                        position == 0 -> {
                            line.visibility = View.GONE
                            category.visibility = View.VISIBLE
                            category.text = if (data.status == 2) "待处理" else "其他订单"
                        }
                        (mData[position - 1].status == 2) && (data.status != 2) -> {
                            line.visibility = View.GONE
                            category.visibility = View.VISIBLE
                            category.text = "其他订单"
                        }
                        else -> {
                            line.visibility = View.VISIBLE
                            category.visibility = View.GONE
                        }
                    }
                }
                "DAICHULI" -> {
                    view.findViewById<View>(R.id.line).visibility = if (position == 0) View.GONE else View.VISIBLE
                    view.findViewById<TextView>(R.id.category).visibility = View.GONE
                }
                "DAIXIAOFEI" -> {
                    // Splits the date part on "-": index 0 is the year and index 1 is the month.
                    // Parts are converted with toInt, so "05" matches month 5.
                    val dateParts = (data.reservationTime.split(" ")[0]).split("-")
                    when {
                        // There are three bands: today, the rest of the current month, and other
                        // months. The today header appears only at position 0, so today's rows
                        // must lead the list.
                        isToday(data.reservationTime) -> {
                            if (position == 0) {
                                view.findViewById<View>(R.id.line).visibility = View.GONE
                                view.findViewById<TextView>(R.id.category).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.category).text = "今日到店"
                            } else {
                                view.findViewById<View>(R.id.line).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.category).visibility = View.GONE
                            }
                        }
                        (year == dateParts[0].toInt()) && (month == dateParts[1].toInt()) -> {
                            // The current-month header goes on the first row, or on the row right
                            // after the last of today's rows. For example, rows today, today, this
                            // month give headers at 0 and 2.
                            if ((position == 0) || isToday(mData[position - 1].reservationTime)) {
                                view.findViewById<View>(R.id.line).visibility = View.GONE
                                view.findViewById<TextView>(R.id.category).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.category).text = "本月"
                            } else {
                                view.findViewById<View>(R.id.line).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.category).visibility = View.GONE
                            }
                        }
                        else -> {
                            // Position 0 has no previous row, and the null forces a header.
                            val previousDateParts = if (position == 0) null
                            else mData[position - 1].reservationTime.split(" ")[0].split("-")
                            // Year and month are compared as raw strings here, so a new header
                            // starts whenever either changes from the previous row.
                            if ((previousDateParts == null) || (dateParts[0] != previousDateParts[0]) || (dateParts[1] != previousDateParts[1])) {
                                view.findViewById<View>(R.id.line).visibility = View.GONE
                                view.findViewById<TextView>(R.id.category).visibility = View.VISIBLE
                                // The label is built from the raw year and month strings plus "月".
                                view.findViewById<TextView>(R.id.category).text = "${dateParts[0]}-${dateParts[1]}月"
                            } else {
                                view.findViewById<View>(R.id.line).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.category).visibility = View.GONE
                            }
                        }
                    }
                }
                "YIWANCHENG" -> {
                    view.findViewById<View>(R.id.line).visibility = if (position == 0) View.GONE else View.VISIBLE
                    view.findViewById<TextView>(R.id.category).visibility = View.GONE
                }
                "YIQUXIAO" -> {
                    view.findViewById<View>(R.id.line).visibility = if (position == 0) View.GONE else View.VISIBLE
                    view.findViewById<TextView>(R.id.category).visibility = View.GONE
                }
            }
        }
    }

    private lateinit var mAdapter: Adapter
    override fun initView() {
        // Each row uses item_yuyue_order; the same adapter instance is refilled by initRefresh and
        // extended by load-more.
        mAdapter = Adapter(R.layout.item_yuyue_order)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = mAdapter
        // Pull-to-refresh reports failure through refreshFinish(FAILED). The first load instead
        // shows the load-fail view.
        loadMoreAndRefreshView.refreshFun = {
            presenter.getReservationOrderList(type,
                    { initRefresh(it) },
                    { loadMoreAndRefreshView.refreshFinish(LoadMoreAndRefreshView.FAILED) },
                    0)
        }
    }

    private lateinit var calendar: Calendar
    /**
     * Today's date is captured once in initData and then reused by every bind.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    /**
     * The cast requires this fragment to be a child of YuYueOrderFragment; otherwise it throws.
     * presenter is lateinit, so refresh callbacks must not run before this.
     */
    override fun initData() {
        presenter = (parentFragment as YuYueOrderFragment).presenter
        calendar = Calendar.getInstance()
        year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so May comes back as 4 and is stored as 5 to match the
        // dates' month part.
        month = calendar.get(Calendar.MONTH) + 1
        day = calendar.get(Calendar.DATE)
        loadMoreAndRefreshView.showLoading()
        refresh()
    }

    /**
     * Loads page 0; failure shows the full load-fail view rather than ending a pull-to-refresh.
     */
    fun refresh() {
        presenter.getReservationOrderList(type,
                { initRefresh(it) },
                { loadMoreAndRefreshView.showLoadFail() },
                0)
    }

    // Dates are "yyyy-MM-dd HH:mm..."; compares the date part with today
    private fun isToday(date: String): Boolean {
        // A time without a space still works, because split returns the whole string. A date with
        // fewer than three "-" parts or a non-numeric part throws.
        val dateParts = (date.split(" ")[0]).split("-")
        return (year == dateParts[0].toInt()) && (month == dateParts[1].toInt()) && (day == dateParts[2].toInt())
    }

    private lateinit var presenter: MyOrderPresenter
    /**
     * The base class gets no presenter; the real one lives in presenter, shared with the parent.
     */
    override val mPresenter: BasePresenter? = null

    /**
     * refresh
     */
    internal fun initRefresh(data: List<ReservationOrder>) {
        // The empty view is shown only when the presenter's current page for this type is 0 and
        // nothing came back. Otherwise the adapter's data is replaced.
        if ((presenter.getCurrentPage(type) == 0) && data.isEmpty()) {
            loadMoreAndRefreshView.showNoData()
        } else {
            mAdapter.setData(data)
            loadMoreAndRefreshView.showContent()
            when {
                // A page shorter than pageSize is the last one. For example, with pageSize 10, 7
                // rows remove load-more; a full page installs it only if it isn't already set.
                data.size < presenter.pageSize -> loadMoreAndRefreshView.loadMoreFun = null
                loadMoreAndRefreshView.loadMoreFun == null -> initLoadMore()
            }
            loadMoreAndRefreshView.refreshFinish(LoadMoreAndRefreshView.SUCCESS)
        }
    }

    /**
     * loadMore
     */
    private fun initLoadMore() {
        // This call passes no page argument, unlike refresh's 0. Each result is appended, and a
        // short page stops further loading.
        loadMoreAndRefreshView.loadMoreFun = {
            presenter.getReservationOrderList(type,
                    {
                        mAdapter.addData(it)
                        if (it.size < presenter.pageSize) {
                            loadMoreAndRefreshView.loadMoreFun = null
                        }
                        loadMoreAndRefreshView.loadMoreFinish(LoadMoreAndRefreshView.SUCCESS)
                    },
                    { loadMoreAndRefreshView.loadMoreFinish(LoadMoreAndRefreshView.FAILED) })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 with RESULT_OK reloads. The reload goes through the parent instead
        // of only this list.
        when {
            (requestCode == 0) && (resultCode == Activity.RESULT_OK) -> {
                (parentFragment as YuYueOrderFragment).refreshChildren()
            }
        }
    }
}
