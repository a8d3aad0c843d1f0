/*
 * Sends new shop hours or a new booking status for the cached shop ID. On success it copies the
 * sent values into UserInfo and then calls onComplete; on failure it only calls onError.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class ShopInfoPresenter(view: BaseView) : BasePresenter(view) {

    fun changeShopTime(shopHoursOpen: String,
                       shopHoursClose: String,
                       onComplete: () -> Unit,
                       onError: () -> Unit) {

        addNetSubscription(api.changeShopTime(UserInfo.shopsId, shopHoursOpen, shopHoursClose),
                {
                    // The cache is written only after the request succeeds, so a failed request
                    // leaves the old hours in place.
                    UserInfo.shopHoursOpen = shopHoursOpen
                    UserInfo.shopHoursClose = shopHoursClose
                    onComplete()
                }, {
            onError()
        })
    }
    fun changeAcceptBooking(status:String,
                       onComplete: () -> Unit,
                       onError: () -> Unit) {

        addNetSubscription(api.changeAcceptBooking(UserInfo.shopsId, status),{
            UserInfo.status=status
            onComplete()
        },{
            onError()
        })
    }
}
