package com.mitafen.business.presenter

import com.mitafen.business.model.bean.Coupon
import com.mitafen.business.view.base.BaseView

/**
 * Looks up a code through the api and passes the returned Coupon to onComplete, or calls onError
 * on failure.
 */
class InputCodePresenter(view: BaseView) : BasePresenter(view) {
    fun getCodeInfo(code: String, onComplete: (Coupon) -> Unit, onError: ()-> Unit){
        addNetSubscription(
            api.getCodeInfo(code, "1"),
            { onComplete(it.data!!) },
            { onError() }
        )
    }
}
