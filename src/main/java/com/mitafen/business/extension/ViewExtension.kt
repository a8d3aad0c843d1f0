/*
 * Installs a click listener that ignores clicks within interval ms of the last accepted one,
 * keeping that time per call.
 */
package com.mitafen.business.extension

import android.view.View

/**
 * 防重复点击：同一个 View 在 interval 毫秒内的再次点击被忽略
 */
fun View.onClickNoRepeat(interval: Long = 500, onClick: () -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - lastClick >= interval) {
            lastClick = now
            onClick()
        }
    }
}
