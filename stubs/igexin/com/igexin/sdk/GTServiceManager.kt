// Stand-in for com.igexin.sdk.GTServiceManager (push SDK): only the members this app calls.
package com.igexin.sdk

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class GTServiceManager private constructor() {
    /** Once the push service is up, the client id goes to the registered intent service. */
    fun onCreate(service: Service) {
        val push = PushManager.getInstance()
        val target = push.intentService(service) ?: return
        service.startService(Intent(service, target)
            .putExtra(GTIntentService.EXTRA_CLIENT_ID, push.getClientid(service)))
    }

    fun onStartCommand(service: Service, intent: Intent?, flags: Int, startId: Int): Int = Service.START_STICKY

    fun onBind(intent: Intent?): IBinder = Binder()

    fun onDestroy() {}

    fun onLowMemory() {}

    companion object {
        private val instance = GTServiceManager()
        fun getInstance(): GTServiceManager = instance
    }
}
