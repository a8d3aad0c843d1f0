package com.mitafen.business.view.fragment

import com.mitafen.business.R
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.presenter.MessagePresenter
import com.mitafen.business.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_message_list.*

class InteractionMessageFragment : BaseFragment(){

    override val mPresenter: BasePresenter? = null
    private lateinit var presenter: MessagePresenter
    override val layout = R.layout.fragment_message_list

    override fun initView() {
        loadMoreAndRefreshView.showNoData()
        noDataMessage.text = "暂时没有消息"
    }

    override fun initData() {
        // Assumes this fragment is always a child of MessageFragment. Any other host throws
        // ClassCastException here. Shares the parent's presenter; mPresenter stays null.
        presenter = (parentFragment as MessageFragment).mPresenter
    }


}
