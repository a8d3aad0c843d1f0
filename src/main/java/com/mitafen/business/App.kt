/*
 * Application subclass that stores itself in the companion's instance during onCreate, then starts
 * the push SDK with PushService and routes its intents to PushReceiveService.
 */
package com.mitafen.business

import android.app.Application
import com.igexin.sdk.PushManager
import com.mitafen.business.service.PushReceiveService
import com.mitafen.business.service.PushService

class App : Application() {
    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // 启动推送服务, 客户端 id 由 PushReceiveService 收到后存为 UserInfo.token
        PushManager.getInstance().initialize(this, PushService::class.java)
        PushManager.getInstance().registerPushIntentService(this, PushReceiveService::class.java)
    }
}
