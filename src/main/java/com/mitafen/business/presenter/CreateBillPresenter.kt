/*
 * Fetches the service list for the current user and group and hands it to onComplete, substituting
 * an empty list when the response carries no data.
 */
package com.mitafen.business.presenter

import com.mitafen.business.model.bean.CraftsMenService
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.base.BaseView

class CreateBillPresenter(baseView: BaseView) : BasePresenter(baseView) {

    fun getServiceList(onComplete: (List<CraftsMenService>) -> Unit, onError: () -> Unit) {
        addNetSubscription(api.getServiceList(UserInfo.userId, UserInfo.groupId),
            {
                onComplete(it.data ?: emptyList())
            },
            {
                onError()
            },
            false
        )
    }

}
