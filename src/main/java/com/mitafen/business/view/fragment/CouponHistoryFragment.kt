/*
 * Shows coupon history records for one day, or for empty begin and end bounds when no date is set,
 * in a list that supports pull-to-refresh and load-more. getInstance stores the day in the
 * arguments, onCreate reads it into date, and initData turns it into a begin/end string pair
 * before asking the presenter for page 1. Each presenter reply is a pair of a has-more flag and
 * the coupons. initRefresh replaces the rows and, from that flag, installs or clears the load-more
 * handler, whose replies then append rows.
 */
package com.mitafen.business.view.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.mitafen.business.R
import com.mitafen.business.model.bean.Coupon
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.CouponHistoryPresenter
import com.mitafen.business.view.adapter.BaseAdapter
import com.mitafen.business.view.base.BaseFragment
import com.mitafen.business.widget.LoadMoreAndRefreshView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CouponHistoryFragment : BaseFragment() {

    /**
     * Milliseconds since the epoch; 0 means no day was chosen, which initData maps to empty begin
     * and end strings.
     */
    private var date: Long = 0

    lateinit var mAdapter: Adapter

    lateinit var beginDate:String
    lateinit var endDate:String

    override val layout = R.layout.fragment_coupon_history

    override var mPresenter = CouponHistoryPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the fragment was created without arguments, so getInstance is the way
        // to build it.
        date = arguments!!.getLong("date")
    }

    override fun initView() {
        mAdapter = Adapter(R.layout.coupon_history_item)
        val load = requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView)
        load.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(activity)
        load.findViewById<RecyclerView>(R.id.list).adapter = mAdapter

        //设置下拉刷新
        load.refreshFun = {
            // Refresh always asks for page 1. It relies on initData having set beginDate and
            // endDate first, since they are lateinit.
            mPresenter.getHistory(beginDate,endDate,{ initRefresh(it) }, { load.refreshFinish(LoadMoreAndRefreshView.FAILED) },1)
        }

    }

    override fun initData() {
        if(date == 0L){
            beginDate = ""
            endDate = ""
        }
        else{
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = date
            // Both bounds come from the same calendar day in the device's default time zone, so a
            // timestamp falling on day D yields "D 00:00:00" and "D 23:59:59".
            beginDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)+" 00:00:00"
            endDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)+" 23:59:59"
        }
        val load = requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView)
        load.showLoading()
        mPresenter.getHistory(beginDate,endDate,{ initRefresh(it) }, {
            load.showLoadFail()
        },1)
    }
    /**
     * Re-runs the full load for the new day; the view must already exist, since initData calls
     * requireView.
     */
    fun setDate(date: Long) {
        this.date = date
        initData()
    }

    fun initRefresh(list: Pair<Boolean, List<Coupon>>) {
        // An empty result shows the no-data state without calling refreshFinish or touching the
        // adapter, so the adapter keeps whatever rows it held before.
        if (list.second.isEmpty()) {
            //数据为空
            requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).showNoData()
        } else {
            mAdapter.setData(list.second)
            requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).showContent()
            // A false first means no further pages, and clearing loadMoreFun turns load-more off.
            // A later result with first true reinstalls it, and the null check stops a second
            // handler from replacing an existing one.
            if (!list.first) {
                //没有更多了
                requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).loadMoreFun = null
            } else if (requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).loadMoreFun == null) {
                initLoadMore()
            }
            requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).refreshFinish(LoadMoreAndRefreshView.SUCCESS)
        }
    }

    private fun initLoadMore() {
        val load = requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView)
        // This request passes no page number, so the presenter decides which page comes next; its
        // rows are appended rather than replacing the list.
        load.loadMoreFun = {
            mPresenter.getHistory(beginDate,endDate,{
                mAdapter.addData(it.second)
                if (!it.first) {
                    //没有数据了
                    load.loadMoreFun = null
                }
                load.loadMoreFinish(LoadMoreAndRefreshView.SUCCESS)
            }, {
                //失败
                load.loadMoreFinish(LoadMoreAndRefreshView.FAILED)
            })
        }
    }

    inner class Adapter(override val layout: Int) : BaseAdapter<Coupon>() {

        @SuppressLint("SetTextI18n")
        override fun bindData(view: View, data: Coupon, position: Int) {
            view.findViewById<TextView>(R.id.code).text = data.subNumber
            // updated is in seconds
            view.findViewById<TextView>(R.id.time).text = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault()
            ).format(Date(data.updated.toLong() * 1000))
            // Each row shows a quantity of one per coupon.
            view.findViewById<TextView>(R.id.nameAndAmount).text = data.subType + " X 1"
            // The store name comes from UserInfo.name, so it is the same for every row rather than
            // taken from the coupon.
            view.findViewById<TextView>(R.id.shop).text = "验证门店 ${UserInfo.name}"
        }
    }

    companion object {
        /**
         * Stores the day under the "date" key that onCreate reads back; passing 0 leaves the range
         * empty.
         */
        fun getInstance(date: Long):CouponHistoryFragment{
            val fragment = CouponHistoryFragment()
            val args = Bundle()
            args.putLong("date",date)
            fragment.arguments = args
            return fragment
        }
    }
}
