package com.mitafen.business.model.bean

import java.io.Serializable

/**
 * 预订的工匠信息
 * @param craName 工匠名
 * @param number 数量
 * @param price 工匠单价
 * @param preMoney 应付金额
 */
data class ReservationCraftsman(
    val craName: String,
    val number: Int,
    val price: Double,
    val preMoney: Double
) : Serializable
