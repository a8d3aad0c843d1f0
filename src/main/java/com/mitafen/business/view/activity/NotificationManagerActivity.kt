/*
 * Lets the user toggle notification flags, each shown as a view whose selected state means on.
 * initData uses the "DATA" extra to decide which toggle groups become visible, then seeds every
 * state from UserInfo. A click asks the presenter for the opposite value, and only the first
 * callback flips the view, so the view stays unchanged unless that callback runs.
 */
package com.mitafen.business.view.activity

import android.view.View
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.NotificationManagerPresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_notification_manager.*

class NotificationManagerActivity : BaseActivity() {
    override val layout: Int = R.layout.activity_notification_manager
    override val mPresenter: NotificationManagerPresenter = NotificationManagerPresenter(this)

    override fun initView() {
        titleTxt.text = "推送通知管理"
        notification.onClickNoRepeat {
            // Example: if the toggle is selected (on), "0" is sent; when the first callback runs,
            // it becomes unselected. The second callback does nothing.
            mPresenter.changeNotification(if (notification.isSelected) "0" else "1", {
                notification.isSelected = !notification.isSelected
            }, {

            })
        }
        orderNotify.onClickNoRepeat {
            mPresenter.changeOrderNotify(if (orderNotify.isSelected) "0" else "1", {
                orderNotify.isSelected = !orderNotify.isSelected
            }, {

            })
        }
        collectNotify.onClickNoRepeat {
            mPresenter.changeCollectNotify(if (collectNotify.isSelected) "0" else "1", {
                collectNotify.isSelected = !collectNotify.isSelected
            }, {

            })
        }
    }

    override fun initData() {
        // "notification" reveals the general toggle, and "voiceNotify" reveals the order and
        // collection toggles. A null or other value reveals neither.
        when(intent.getStringExtra("DATA")) {
            "notification" -> {
                notificationLayout.visibility = View.VISIBLE
            }
            "voiceNotify" -> {
                orderNotifyLayout.visibility = View.VISIBLE
                collectNotifyLayout.visibility = View.VISIBLE
            }
        }
        // Any stored value other than 1 shows as off.
        notification.isSelected = UserInfo.notification == 1
        orderNotify.isSelected = UserInfo.orderNotify == 1
        collectNotify.isSelected = UserInfo.collectionNotify == 1
    }
}
