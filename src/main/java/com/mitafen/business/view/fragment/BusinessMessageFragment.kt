/*
 * Shows a paged list of business messages in a RecyclerView wrapped by a LoadMoreAndRefreshView,
 * loading pages through the MessagePresenter owned by the parent MessageFragment. initData takes
 * that presenter and loads the first page. Both initial load and pull-to-refresh end in
 * initRefresh, which picks the empty or content state and decides whether paging stays on.
 * initLoadMore appends pages until a short one arrives. The presenter is lateinit and set only in
 * initData, so the refresh callback built in initView must not run before initData.
 */
package com.mitafen.business.view.fragment

import android.annotation.SuppressLint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.BusinessMessage
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.presenter.MessagePresenter
import com.mitafen.business.view.adapter.BaseAdapter
import com.mitafen.business.view.base.BaseFragment
import com.mitafen.business.widget.LoadMoreAndRefreshView

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.support.v4.startActivity
import com.mitafen.business.view.activity.ServiceRecordDetailActivity
import com.mitafen.business.view.activity.YuYueDetailActivity

class BusinessMessageFragment : BaseFragment() {
    override val layout: Int = R.layout.fragment_message_list
    /**
     * Left null because this fragment uses the parent's presenter instead of its own.
     */
    override val mPresenter: BasePresenter? = null
    private lateinit var presenter: MessagePresenter
    private lateinit var mAdapter: Adapter

    override fun initView() {
        mAdapter = Adapter(R.layout.business_message_item)

        requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).apply {
            // A failed refresh only stops the indicator and leaves the current rows in place.
            this.refreshFun = {
                presenter.getBusinessMessage({
                    initRefresh(it)
                }, {
                    this.refreshFinish(LoadMoreAndRefreshView.FAILED)
                }, 0)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.list).let {
            it.layoutManager = LinearLayoutManager(requireActivity())
            it.adapter = mAdapter
        }
    }

    override fun initData() {
        // Throws ClassCastException unless this fragment is hosted inside a MessageFragment.
        presenter = (parentFragment as MessageFragment).mPresenter
        requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).showLoading()
        presenter.getBusinessMessage({
            initRefresh(it)
        }, {
            requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).showLoadFail()
        }, 0)
    }


    internal fun initRefresh(data: List<BusinessMessage>) {
        // The no-data view is shown only when the presenter reports page 0 and that page is empty.
        if (presenter.currentPage == 0 && data.isEmpty()) {
            requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).showNoData()
        } else {
            mAdapter.setData(data)
            requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).showContent()
            // With pageSize 10, a page of 7 rows disables load-more, while a full page of 10
            // installs the callback only if none exists, so it is not rebuilt on every refresh.
            when {
                data.size < presenter.pageSize -> requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).loadMoreFun = null
                requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).loadMoreFun == null -> initLoadMore()
            }
            requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).refreshFinish(LoadMoreAndRefreshView.SUCCESS)
        }
    }

    private fun initLoadMore() {
        requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView).apply {
            this.loadMoreFun = {
                presenter.getBusinessMessage({
                    mAdapter.addData(it)
                    // A page shorter than pageSize means no further pages, so paging stops by
                    // dropping the callback.
                    if (it.size < presenter.pageSize) this.loadMoreFun = null
                    this.loadMoreFinish(LoadMoreAndRefreshView.SUCCESS)
                }, {
                    this.loadMoreFinish(LoadMoreAndRefreshView.FAILED)
                })
            }
        }
    }


    inner class Adapter(override val layout: Int) : BaseAdapter<BusinessMessage>() {
        @SuppressLint("SetTextI18n")
        override fun bindData(view: View, data: BusinessMessage, position: Int) {
            // The divider is hidden on the first row only.
            view.findViewById<View>(R.id.line).visibility = if (position == 0) View.GONE else View.VISIBLE
            // A read value of 0 marks the message as unread, shown by the dot.
            view.findViewById<View>(R.id.dot).visibility = if (data.read == 0) View.VISIBLE else View.GONE
            view.findViewById<ImageView>(R.id.img).imageResource = when (data.type) {
                1, 3 -> R.mipmap.message_order
                else -> R.mipmap.message_collection
            }
            // Only type codes 1 to 3 have a label; any other code throws while the row is bound.
            view.findViewById<TextView>(R.id.type).text = when (data.type) {
                1 -> "预约服务"
                2 -> "买单收款"
                3 -> "预约服务·收款到账"
                else -> throw  Exception("unknown type")
            }

            view.findViewById<TextView>(R.id.time).text = data.time
            // Type 3 shows a fixed title in status1 and moves the server status to status2.
            when (data.type) {
                1, 2 -> {
                    view.findViewById<TextView>(R.id.status2).visibility = View.GONE
                    view.findViewById<TextView>(R.id.status1).text = data.status
                }
                3 -> {
                    view.findViewById<TextView>(R.id.status2).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.status1).text = "收款到账"
                    view.findViewById<TextView>(R.id.status2).text = data.status
                }
            }
            view.findViewById<TextView>(R.id.message).text = data.content

            view.onClickNoRepeat {
                // The flag flips locally only after the server call succeeds, then the row is
                // rebound to hide the dot; failures are ignored.
                if (data.read == 0) presenter.hasRead(data.id, {
                    data.read = 1
                    mAdapter.notifyItemChanged(position)
                }, {})
                // Navigation runs at once, whatever the read call's outcome, passing extra under
                // the "DATA" key.
                when (data.type) {
                    1,3 -> startActivity<YuYueDetailActivity>("DATA" to data.extra)
                    2 -> startActivity<ServiceRecordDetailActivity>("DATA" to data.extra)
                }
            }
        }
    }
}
