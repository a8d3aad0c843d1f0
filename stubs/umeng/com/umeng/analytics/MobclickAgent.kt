// Stand-in for com.umeng.analytics.MobclickAgent (analytics): the calls this app makes, as no-ops.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    fun onResume(context: Context) {}
    fun onPause(context: Context) {}
    fun onPageStart(page: String) {}
    fun onPageEnd(page: String) {}
}
