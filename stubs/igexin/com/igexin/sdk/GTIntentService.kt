// Stand-in for com.igexin.sdk.GTIntentService (push SDK): delivers what an intent carries to the callbacks.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

abstract class GTIntentService : Service() {
    abstract fun onReceiveServicePid(context: Context?, pid: Int)
    abstract fun onReceiveClientId(context: Context?, clientid: String?)
    abstract fun onReceiveMessageData(context: Context, msg: GTTransmitMessage)
    abstract fun onReceiveOnlineState(context: Context?, online: Boolean)
    abstract fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?)
    abstract fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?)
    abstract fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?)

    override fun onBind(intent: Intent?): IBinder? = null

    /** Runs the callbacks on the calling (main) thread, then stops. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(EXTRA_CLIENT_ID)?.let { onReceiveClientId(this, it) }
        intent?.getByteArrayExtra(EXTRA_PAYLOAD)?.let { onReceiveMessageData(this, GTTransmitMessage(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        /** String extra: the client id given to onReceiveClientId. */
        const val EXTRA_CLIENT_ID = "com.igexin.sdk.CLIENT_ID"
        /** ByteArray extra: a transmitted payload given to onReceiveMessageData. */
        const val EXTRA_PAYLOAD = "com.igexin.sdk.PAYLOAD"
    }
}
