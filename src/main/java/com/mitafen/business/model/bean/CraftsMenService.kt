package com.mitafen.business.model.bean

/**
 * 服务项目
 * @param categoryName 分类名
 * @param salesPrice 单价
 * @param amount 选择的数量
 */
data class CraftsMenService(
    val id: String,
    val categoryName: String,
    val img: String,
    val serviceName: String,
    val salesPrice: Double,
    var amount: Int
)
