/*
 * Loads and updates a single reservation order by id through the inherited network subscription
 * helper, passing results to the caller's callbacks.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.ReservationOrder
import com.mitafen.business.view.base.BaseView

class YuYueDetailPresenter(view: BaseView) : BasePresenter(view) {

    fun getOrderDetail(id: String, onComplete: (ReservationOrder) -> Unit, onError: () -> Unit) {
        addNetSubscription(
            api.getReservationOrderDetail(id),
            {
                onComplete(it.data!!)
            },
            {
                onError()
            }
        )
    }

    /**
     * The type and the nullable message go to the backend as given, and success reports no data
     * back.
     */
    fun updateOrder(id: String, type: Int, message: String?, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(
            api.updateReservationOrder(id, type, message),
            {
                onComplete()
            },
            {
                onError()
            }
        )
    }
}
