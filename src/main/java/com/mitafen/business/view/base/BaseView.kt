/*
 * Screen operations: a loading dialog, short messages and a jump to login.
 */
package com.mitafen.business.view.base

/**
 * View接口基类
 */
interface BaseView {
    fun hideLoading()
    fun showLoading()
    fun showMessage(message: String)
    fun toLogin()
}
