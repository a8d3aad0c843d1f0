package com.mitafen.business.model.bean

import java.io.Serializable

/**
 * 预订服务
 * @param name 服务名
 * @param peopleAmount 预订人数
 * @param craList 预订的工匠列表
 */
data class ReservationService(
    val name: String,
    val peopleAmount: Int,
    val craList: List<ReservationCraftsman>
) : Serializable
