/*
 * Hosts the push SDK inside an Android Service by forwarding each lifecycle call to the
 * GTServiceManager singleton, so the SDK drives creation, binding and teardown.
 */
package com.mitafen.business.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.igexin.sdk.GTServiceManager

class PushService : Service() {

    override fun onCreate() {
        super.onCreate()
        GTServiceManager.getInstance().onCreate(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The SDK's return value becomes this service's restart policy.
        return GTServiceManager.getInstance().onStartCommand(this, intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder {
        return GTServiceManager.getInstance().onBind(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        GTServiceManager.getInstance().onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        GTServiceManager.getInstance().onLowMemory()
    }
}
