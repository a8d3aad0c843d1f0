/*
 * Shows the message list in its empty state with a fixed no-data text. It passes no presenter to
 * BaseFragment and instead borrows the MessagePresenter of its parent fragment.
 */
package com.mitafen.business.view.fragment

import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.presenter.MessagePresenter
import com.mitafen.business.view.base.BaseFragment
import com.mitafen.business.widget.LoadMoreAndRefreshView

class SystemMessageFragment : BaseFragment() {

    override val layout: Int
        get() = R.layout.fragment_message_list
    override val mPresenter: BasePresenter? = null
    private lateinit var presenter: MessagePresenter

    override fun initView() {
        requireView().findViewById<LoadMoreAndRefreshView>(R.id.loadMoreAndRefreshView)
            .showNoData()
        requireView().findViewById<TextView>(R.id.noDataMessage).text = "暂时没有消息"
    }

    override fun initData() {
        // The cast requires this fragment to be hosted inside a MessageFragment; under any other
        // parent it throws ClassCastException.
        presenter = (parentFragment as MessageFragment).mPresenter
    }

}
