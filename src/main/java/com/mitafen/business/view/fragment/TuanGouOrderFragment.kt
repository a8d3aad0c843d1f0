/*
 * Shows the group-buying order list in its empty state with a fixed no-data text. It passes no
 * presenter to BaseFragment and takes the MyOrderPresenter from its host activity instead.
 */
package com.mitafen.business.view.fragment

import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.presenter.MyOrderPresenter
import com.mitafen.business.view.activity.MyOrderActivity
import com.mitafen.business.view.base.BaseFragment
import com.mitafen.business.widget.LoadMoreAndRefreshView

class TuanGouOrderFragment : BaseFragment() {

    override val layout: Int
        get() = R.layout.fragment_tuangou_order
    override val mPresenter: BasePresenter? = null
    private lateinit var presenter: MyOrderPresenter

    override fun initView() {
        requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView)
            .showNoData()
        requireView().findViewById<TextView>(R.id.noDataMessage).text = "暂时没有消息"
    }

    override fun initData() {
        // The cast requires the host activity to be a MyOrderActivity; under any other activity,
        // or when activity is null, it throws.
        presenter = (activity as MyOrderActivity).mPresenter
    }

}
