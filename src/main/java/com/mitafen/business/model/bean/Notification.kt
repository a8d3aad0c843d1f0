package com.mitafen.business.model.bean

import java.io.Serializable

/**
 * 推送消息
 * @param code 10001 新订单, 10002 收款, 403 登录失效
 */
data class Notification(
    val code: String?,
    val title: String?,
    val message: String?,
    val extra: String?
) : Serializable
