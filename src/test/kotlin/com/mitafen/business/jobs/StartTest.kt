/*
 * Robolectric tests of what SplashActivity does on launch. It downloads and installs a newer
 * package. It opens LoginActivity or MainActivity depending on the stored UserInfo and the
 * server's token. It carries on after a network failure or an expired login. Each test seeds
 * server.state or UserInfo first; start then waits until the splash finishes, after which next
 * gives the activity it opened.
 */
package com.mitafen.business.jobs

import android.content.Intent
import android.view.View
import com.mitafen.business.Host
import com.mitafen.business.R
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.activity.LoginActivity
import com.mitafen.business.view.activity.MainActivity
import com.mitafen.business.view.activity.SplashActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest : Host() {

    private fun start() = launch(SplashActivity::class.java).also { s -> waitUntil { s.isFinishing } }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        server.state.latestVersion = 2
        val splash = launch(SplashActivity::class.java)
        var install: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in install
        // instead of being read again.
        waitUntil { install = shadowOf(splash).nextStartedActivity; install != null }
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.describe).visibility)
        assertEquals(server.state.latestDescribe, splash.text(R.id.describe))
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The file named by the install URI's last path segment must hold exactly the bytes the
        // server serves as files/app-2.apk. It is read from the external cache, or the internal
        // cache when there is none.
        assertArrayEquals(server.state.files["files/app-2.apk"],
            File(splash.externalCacheDir ?: splash.cacheDir, install!!.data!!.lastPathSegment!!).readBytes())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun startOpensLoginOrRefreshesStoredUser() {
        var splash = start()
        assertTrue(next(splash) is LoginActivity)
        UserInfo.userId = "1001"
        UserInfo.groupId = "2"
        UserInfo.name = "旧名"
        // Matching the server token to the app's token makes the stored session valid. The stale
        // name 旧名 must then be replaced from the server.
        server.state.user("1001")!!.token = UserInfo.token
        splash = start()
        assertTrue(next(splash) is MainActivity)
        assertEquals("阳光美发店", UserInfo.name)
        assertEquals("13800000001", UserInfo.mobile)
    }

    @Test
    fun serverDownShowsNetworkErrorAndGoesOn() {
        server.stop()
        val splash = start()
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast())
        assertTrue(next(splash) is LoginActivity)
    }

    @Test
    fun expiredLoginGoesThroughMainToLogin() {
        UserInfo.userId = "1001"
        UserInfo.groupId = "2"
        // A token the app does not hold expires the session. MainActivity gets LOGIN_WITH_CONFIRM,
        // finishes and opens LoginActivity.
        server.state.user("1001")!!.token = "other"
        val splash = start()
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        val main = next(splash)
        assertTrue(main is MainActivity)
        assertEquals("LOGIN_WITH_CONFIRM", main.intent.getStringExtra("DATA"))
        assertTrue(main.isFinishing)
        assertTrue(next(main) is LoginActivity)
    }
}
