/*
 * Lists ServiceRecord entries with pull-to-refresh and load-more. Both the first load and a
 * refresh ask BillHistoryPresenter for page 0 and pass the result to initRefresh, which replaces
 * the adapter data. initRefresh sets up load-more only after a full page. Load-more then appends
 * further pages until a short page arrives. The presenter's currentPage and pageSize drive both
 * paths. Each row opens the order detail when clicked.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.ServiceRecord
import com.mitafen.business.presenter.BillHistoryPresenter
import com.mitafen.business.utils.ImageUtils
import com.mitafen.business.view.adapter.BaseAdapter
import com.mitafen.business.view.base.BaseActivity
import com.mitafen.business.widget.LoadMoreAndRefreshView
import kotlinx.android.synthetic.main.activity_bill_history.*
import kotlinx.android.synthetic.main.item_bill.view.*
import org.jetbrains.anko.startActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BillHistoryActivity : BaseActivity() {

    override val layout: Int
        get() = R.layout.activity_bill_history

    override val mPresenter = BillHistoryPresenter(this)

    private lateinit var mAdapter: Adapter

    override fun initView() {
        titleTxt.text = "收款记录"
        mAdapter = Adapter(R.layout.item_bill)

        list.layoutManager = LinearLayoutManager(this@BillHistoryActivity)
        list.adapter = mAdapter
        // A failed refresh only marks the refresh as FAILED, so the rows already shown stay on
        // screen.
        loadMoreAndRefreshView.refreshFun = {
            mPresenter.getHistory({ initRefresh(it) }, { loadMoreAndRefreshView.refreshFinish(LoadMoreAndRefreshView.FAILED) }, 0)
        }
    }

    override fun initData() {
        loadMoreAndRefreshView.showLoading()
        // The first load uses the full-screen loading state, so a failure here shows the load-fail
        // view instead.
        mPresenter.getHistory({ initRefresh(it) }, { loadMoreAndRefreshView.showLoadFail() }, 0)
    }

    fun initRefresh(data: List<ServiceRecord>) {
        if (mPresenter.currentPage == 0 && data.isEmpty()) {
            loadMoreAndRefreshView.showNoData()
        } else {
            mAdapter.setData(data)
            loadMoreAndRefreshView.showContent()
            // A page shorter than pageSize means nothing is left, so load-more is removed; for
            // example, a pageSize of 10 with 7 rows disables it. A full page installs the callback
            // only if none is set.
            if (data.size < mPresenter.pageSize)
                loadMoreAndRefreshView.loadMoreFun = null
            else if (loadMoreAndRefreshView.loadMoreFun == null)
                initLoadMore()
            loadMoreAndRefreshView.refreshFinish(LoadMoreAndRefreshView.SUCCESS)
        }
    }

    private fun initLoadMore() {
        // A short page clears this callback, so load-more stops until a refresh installs it again.
        loadMoreAndRefreshView.loadMoreFun = {
            mPresenter.getHistory({
                mAdapter.addData(it)
                if (it.size < mPresenter.pageSize)
                    loadMoreAndRefreshView.loadMoreFun = null
                loadMoreAndRefreshView.loadMoreFinish(LoadMoreAndRefreshView.SUCCESS)
            }, {
                loadMoreAndRefreshView.loadMoreFinish(LoadMoreAndRefreshView.FAILED)
            })
        }
    }

    inner class Adapter(override val layout: Int) : BaseAdapter<ServiceRecord>() {

        @SuppressLint("SetTextI18n")
        override fun bindData(view: View, data: ServiceRecord, position: Int) {
            // The month header is shown only on the first record of each month
            with(SimpleDateFormat("yyyy-MM", Locale.getDefault())) {
                // Times are in seconds, so they are multiplied by 1000 to get the milliseconds
                // that Date expects.
                val currentMonth = format(Date(data.time.toLong() * 1000))
                // Row 0 always gets a header; later rows compare their month with the previous
                // entry in mData.
                if (position != 0 && currentMonth == format(Date(mData[position - 1].time.toLong() * 1000))) {
                    view.line.visibility = View.VISIBLE
                    view.timeTag.visibility = View.GONE
                } else {
                    val now = format(Date())
                    view.line.visibility = View.GONE
                    view.timeTag.visibility = View.VISIBLE
                    view.timeTag.text = if(currentMonth==now) "本月" else "${currentMonth}月"
                }
            }

            ImageUtils.load(this@BillHistoryActivity, view.img, data.customerImg)
            view.customerName.text = data.customerName
            view.time.text = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(data.time.toLong() * 1000)
            // The price gets a plus sign and two decimals; for example, 12.5 becomes +12.50.
            view.price.text = "+${String.format("%.2f", data.price)}"
            view.onClickNoRepeat {
                // Only the order id is passed on, under the key DATA.
                startActivity<ServiceRecordDetailActivity>("DATA" to data.orderId)
            }
        }
    }

}
