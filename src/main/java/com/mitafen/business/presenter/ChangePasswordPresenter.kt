/*
 * Sends a password change for the stored user and reports only success or failure, dropping the
 * error code.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class ChangePasswordPresenter(view: BaseView) : BasePresenter(view) {

    fun changePassword(newPass: String, oldPass: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.changePassword(UserInfo.userId, newPass, oldPass),{
            onComplete.invoke()
        }, {onError.invoke()})
    }
}
