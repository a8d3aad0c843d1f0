/*
 * Checks the payment password with the backend and tracks remaining attempts in the shared
 * UserInfo counter, which is reset to 5 on success.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class ValidatePayPasswordPresenter(view: BaseView) : BasePresenter(view) {

    fun checkPassword(password: String, onComplete: () -> Unit, onError: (Int) -> Unit) {
        addNetSubscription(
            api.checkPayPass(UserInfo.userId, password),
            {
                UserInfo.changePayPasswordChance = 5
                onComplete()
            },
            {
                // A failure starting from 5 leaves 4, which onError receives.
                UserInfo.changePayPasswordChance--
                onError(UserInfo.changePayPasswordChance)
            }
        )
    }
}
