/*
 * Submits a payment password for the cached user ID and updates the cached user state only when
 * the request succeeds.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class SetPayPasswordPresenter(view: BaseView) : BasePresenter(view) {

    fun setPassword(password: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.setPayPass(UserInfo.userId, password),
                {
                    // These flags are set before onComplete, so the caller already sees the new
                    // state.
                    UserInfo.hasPayPass = 1
                    UserInfo.changePayPasswordChance = 5
                    onComplete()
                }, {
            onError()
        })
    }

}
