package com.mitafen.business.presenter

import com.mitafen.business.model.bean.BusinessMessage
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class MessagePresenter(view: BaseView) : BasePresenter(view) {
    val pageSize = 20
    var currentPage = 0


    /**
     * Loads business messages one page at a time and keeps MainPresenter.unread current. When
     * called without currentPage, it reuses the stored next page; passing 0 restarts the list and
     * also refreshes the unread count.
     */
    fun getBusinessMessage(onComplete: (List<BusinessMessage>) -> Unit, onError: () -> Unit, currentPage: Int = this.currentPage){
        this.currentPage = currentPage
        if (currentPage == 0) getMessageCount()
        addNetSubscription(
            api.getBusinessMessage(UserInfo.userId, currentPage.toString(), pageSize.toString()),
            {
                if (it.data == null) onComplete(listOf())
                else {
                    onComplete(it.data!!)
                    // The page advances only when data arrived. For example, after page 0 loads,
                    // currentPage becomes 1, so the next default call fetches page 1.
                    this.currentPage = currentPage + 1
                }
            },
            { onError() },
            false
        )
    }

    /**
     * 获取消息数量 主要是设置底部导航消息（小红点）
     */
    private fun getMessageCount(){
        addNetSubscription(
            api.getMessageCount(UserInfo.userId),
            { MainPresenter.unread = it.data!! },
            { },
            false
        )
    }

    fun hasRead(id: Long, onComplete: ()-> Unit, onError: ()-> Unit){
        addNetSubscription(
            api.hasRead(id),
            {
                onComplete()
                // Runs after onComplete and goes through MainPresenter's setter, so MainActivity
                // redraws the lowered count.
                MainPresenter.unread--
            },
            { onError() },
            false
        )
    }
}
