/*
 * Looks up a scanned code of the given type and passes the returned coupon to onComplete, throwing
 * if the data is null.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.Coupon
import com.mitafen.business.view.base.BaseView

class ScanCodePresenter(view: BaseView) : BasePresenter(view) {

    fun getCodeInfo(type: String, code: String, onComplete: (Coupon) -> Unit, onError: () -> Unit) {
        addNetSubscription(api.getCodeInfo(code, type), {
            onComplete(it.data!!)
        }, { onError() })
    }
}
