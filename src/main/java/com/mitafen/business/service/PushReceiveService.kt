/*
 * Receives callbacks from the igexin push SDK and turns them into app state or local broadcasts.
 * The client id it reports is kept as the user token. Each transmitted message is parsed as a JSON
 * Notification and re-sent inside the app as a local broadcast chosen by its code. The other
 * callbacks have empty bodies.
 */
package com.mitafen.business.service

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.mitafen.business.model.bean.Notification
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.model.http.Code
import com.google.gson.Gson
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

class PushReceiveService : GTIntentService() {

    override fun onReceiveServicePid(context: Context?, pid: Int) {

    }

    override fun onReceiveClientId(context: Context?, clientid: String?) {
        // A null client id leaves any earlier token in place.
        if (clientid != null){
            UserInfo.token = clientid
        }
    }

    override fun onReceiveMessageData(context: Context, msg: GTTransmitMessage) {
        // The payload bytes are decoded as UTF-8 and mapped onto the Notification fields by Gson.
        val notification = Gson().fromJson(msg.payload.toString(Charsets.UTF_8), Notification::class.java)
        // Any code other than the three matched here is dropped without a broadcast.
        when (notification.code) {
            Code.NewOrder -> {
                val intent = Intent("NewOrder")
                // Receivers read the whole Notification from the "DATA" extra, so Notification
                // must be Serializable or Parcelable for this putExtra call to compile.
                intent.putExtra("DATA", notification)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
            Code.NewCollection -> {
                val intent = Intent("NewCollection")
                intent.putExtra("DATA", notification)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
            Code.TokenError -> {
                // A token error sends only a string marker under "DATA", not the notification, on
                // the "LOGIN" action.
                val intent = Intent("LOGIN")
                intent.putExtra("DATA", "LOGIN_WITH_CONFIRM")
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }

    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {

    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {

    }

    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {

    }

    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {

    }
}
