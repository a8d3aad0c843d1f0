package com.mitafen.business

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.server.BackendServer
import com.mitafen.business.service.TTSService
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/**
 * The host's part that Android would do: the backend stand-in on loopback, the app pointed at it,
 * started activities and services brought up, the main looper run until a screen shows a state.
 */
abstract class Host {
    lateinit var server: BackendServer
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startBackend() {
        server = BackendServer().start(port)
        UserInfo.clean()
        UserInfo.userList = emptySet()
        // Earlier tests' MainActivities are never destroyed, so they stay registered: drop them from the broadcasts
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        runStartedServices()
        // TTSService is bound by MainActivity
        val tts = Robolectric.buildService(TTSService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TTSService::class.java), tts.onBind(Intent(app, TTSService::class.java)))
    }

    @After
    fun stopBackend() = server.stop()

    /** Runs the main looper until [done] holds, failing after [seconds]. */
    fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30))
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** The activity [from] started last, created as Android would. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        checkNotNull(intent) { "${from.javaClass.simpleName} started nothing" }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    /** Signs in the seed's shop user 1001 as the app's login would. */
    fun signIn() {
        UserInfo.userId = "1001"; UserInfo.userName = "shop01"; UserInfo.groupId = "2"; UserInfo.shopsId = "501"
        UserInfo.mobile = "13800000001"; UserInfo.name = "阳光美发店"; UserInfo.status = "1"
        UserInfo.shopHoursOpen = "09:00"; UserInfo.shopHoursClose = "21:00"
        UserInfo.notification = 1; UserInfo.orderNotify = 1; UserInfo.collectionNotify = 1
        server.state.user("1001")!!.token = UserInfo.token
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun View.txt(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The item view at [pos], scrolled into place and bound. */
    fun RecyclerView.row(pos: Int): View {
        scrollToPosition(pos)
        waitUntil { findViewHolderForAdapterPosition(pos) != null }
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /** Clicks after the app's 500 ms repeat guard (real time) has passed. */
    fun Activity.tap(id: Int) {
        Thread.sleep(550)
        click(id)
    }

    companion object {
        /** One port for the JVM: the app's HttpRequest keeps the base URL it first read. */
        val port: Int by lazy {
            val p = System.getProperty("mitafen.port")?.toInt() ?: ServerSocket(0).use { it.localPort }
            System.setProperty("mitafen.port", p.toString())
            System.setProperty("mitafen.baseUrl", "http://127.0.0.1:$p/")
            p
        }
    }
}
