/*
 * Screen with no presenter that opens NotificationManagerActivity, passing a "DATA" extra that
 * picks which toggle groups it reveals.
 */
package com.mitafen.business.view.activity

import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_notification_setting.*
import org.jetbrains.anko.startActivity

class NotificationSettingActivity : BaseActivity() {
    override val layout: Int = R.layout.activity_notification_setting
    override val mPresenter: BasePresenter? = null

    override fun initView() {
        titleTxt.text = "通知设置"
        voiceNotify.onClickNoRepeat {
            // "voiceNotify" makes the next screen reveal the order and collection toggles.
            startActivity<NotificationManagerActivity>("DATA" to "voiceNotify")
        }
        notification.onClickNoRepeat {
            // "notification" makes the next screen reveal the general push toggle.
            startActivity<NotificationManagerActivity>("DATA" to "notification")
        }
    }

    override fun initData() {

    }
}
