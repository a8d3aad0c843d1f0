/*
 * Sends one coupon-use request for the given coupon id on behalf of the current UserInfo user and
 * reports only success or failure through the callbacks.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class CouponDetailPresenter(view: BaseView) : BasePresenter(view) {

    fun useCouponDetail(id: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.useCoupon(id, UserInfo.userId),
            {
                onComplete()
            },
            {
                onError()
            }
        )
    }

}
