// Stand-in for com.igexin.sdk.PushManager (push SDK): only the members this app calls.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import java.util.UUID

class PushManager private constructor() {
    /** The registered intent service; kept in memory and in SharedPreferences. */
    private var registered: Class<out GTIntentService>? = null

    /** Starts the host push service. */
    fun initialize(context: Context, pushService: Class<out Service>) {
        context.startService(Intent(context, pushService))
    }

    fun registerPushIntentService(context: Context, intentService: Class<out GTIntentService>) {
        registered = intentService
        prefs(context).edit().putString(KEY_SERVICE, intentService.name).apply()
    }

    internal fun intentService(context: Context): Class<out GTIntentService>? =
        registered ?: prefs(context).getString(KEY_SERVICE, null)
            ?.let { Class.forName(it).asSubclass(GTIntentService::class.java) }

    /** A random id made once and kept, so every call answers the same id. */
    fun getClientid(context: Context): String {
        val prefs = prefs(context)
        return prefs.getString(KEY_CLIENT_ID, null) ?: UUID.randomUUID().toString().replace("-", "")
            .also { prefs.edit().putString(KEY_CLIENT_ID, it).apply() }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("push_sdk", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_SERVICE = "intent_service"
        private val instance = PushManager()
        fun getInstance(): PushManager = instance
    }
}
