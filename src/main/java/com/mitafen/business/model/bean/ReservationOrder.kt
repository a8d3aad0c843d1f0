package com.mitafen.business.model.bean

import java.io.Serializable

/**
 * 预约订单
 * @param reservationName 预约名
 * @param reservationTime 预约时间
 * @param createTime 创建时间
 * @param payTime 支付时间
 * @param updated 修改时间
 * @param paymentPayTime 定金支付时间
 * @param expiredTime 过期时间
 * @param endTime 结束时间
 * @param removeTime 移除时间
 * @param reservationMoney 预约定金
 * @param price 总价格
 * @param orderNum 订单号
 * @param phone 手机号
 * @param result 结果
 * @param status 订单状态
 * @param refuse 拒绝原因
 * @param userImg 用户头像
 * @param userName 用户名
 * @param userSex 用户性别
 * @param serviceList 服务列表
 */
data class ReservationOrder(
    val id: Long,
    val reservationName: String,
    val reservationTime: String,
    val createTime: String,
    val payTime: String?,
    val updated: String?,
    val paymentPayTime: String?,
    val expiredTime: String?,
    val endTime: String?,
    val removeTime: String?,
    val reservationMoney: Double?,
    val price: Double?,
    val orderNum: String,
    val serviceCount: Int,
    val phone: String,
    val result: String?,
    val status: Int,
    val refuse: String?,
    val userImg: String,
    val userName: String,
    val userSex: Int,
    val serviceList: List<ReservationService>
) : Serializable
