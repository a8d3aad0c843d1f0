/*
 * Sends each notification switch change to the server for the current user. Only after the server
 * succeeds does it store the status string as an integer in UserInfo and then call onComplete. On
 * failure, UserInfo is left unchanged.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class NotificationManagerPresenter(view: BaseView) : BasePresenter(view) {

    fun changeNotification(status: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.changeNotification(UserInfo.userId, status), {
            // toInt throws if status is not an integer string, and by then the server has already
            // accepted the change.
            UserInfo.notification = status.toInt()
            onComplete()
        }, { onError() })
    }

    fun changeOrderNotify(status: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.changeOrderNotify(UserInfo.userId, status), {
            UserInfo.orderNotify = status.toInt()
            onComplete()
        }, { onError() })
    }

    fun changeCollectNotify(status: String, onComplete: () -> Unit, onError: () -> Unit) {
        addNetSubscription(api.changeCollectNotify(UserInfo.userId, status), {
            UserInfo.collectionNotify = status.toInt()
            onComplete()
        }, { onError() })
    }
}
