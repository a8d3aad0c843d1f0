package com.mitafen.business.model.bean

/**
 * 业务消息
 * @param type 1 预约服务, 2 买单收款, 3 预约服务·收款到账
 * @param read 0 未读, 1 已读
 * @param extra 订单或账单的 id
 */
data class BusinessMessage(
    val id: Long,
    val type: Int,
    val time: String,
    val status: String,
    val content: String,
    var read: Int,
    val extra: String
)
