/*
 * Fetches one service record by order ID through the bill-detail request and hands its data to
 * onComplete, throwing if the data is null.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.ServiceRecordDetail
import com.mitafen.business.view.base.BaseView

class ServiceRecordDetailPresenter(view: BaseView) : BasePresenter(view) {

    fun getServiceRecordDetail(orderId: String,
                               onComplete: (ServiceRecordDetail) -> Unit,
                               onError: () -> Unit) {
        addNetSubscription(api.getBillDetail(orderId), {
            onComplete(it.data!!)
        }, { onError() })
    }
}
