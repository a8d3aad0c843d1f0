package com.mitafen.business.presenter

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.activity.MainActivity

/**
 * Keeps the unread message count in a companion object, so any class can set MainPresenter.unread
 * and have MainActivity.updateUnread called with the value.
 */
class MainPresenter(view: MainActivity) : BasePresenter(view){
    companion object{
        var unread: Int = 0
            set(value) {
                field = value
                mainActivity.updateUnread(value)
            }

        /**
         * Set only in init, so a MainPresenter must be constructed before unread is assigned.
         */
        lateinit var mainActivity: MainActivity
    }

    init {
        mainActivity = view
    }


    fun getMessageCount(){
        addNetSubscription(
            api.getMessageCount(UserInfo.userId),
            { unread = it.data!!  },
            { },
            false
        )
    }
}
