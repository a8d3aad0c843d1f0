/*
 * Loads bill history in pages of 20 and keeps the next page number in currentPage, with no loading
 * indicator.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.ServiceRecord
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class BillHistoryPresenter(view: BaseView) : BasePresenter(view) {
    val pageSize = 20
    var currentPage = 0

    fun getHistory(onComplete: (List<ServiceRecord>) -> Unit, onError: () -> Unit, currentPage: Int = this.currentPage) {
        this.currentPage = currentPage
        addNetSubscription(api.getBillHistory(UserInfo.userId, UserInfo.groupId, currentPage.toString(), pageSize.toString()), {
            if (it.data == null)
                onComplete.invoke(emptyList())
            else {
                onComplete.invoke(it.data)
                // Only a non-null result advances the page. For example, a call for page 0 that
                // returns records sets currentPage to 1.
                this.currentPage = currentPage + 1
            }
        }, { onError() }, false)
    }
}
