package com.mitafen.business.model.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 优惠券
 * @param subNumber 券码
 * @param subType 券名
 * @param expirationEnd 有效期
 * @param status 0 可使用, 1 不可使用, 2 已使用
 * @param updated 使用时间（秒）
 */
@Parcelize
data class Coupon(
    val subNumber: String,
    val subType: String,
    val expirationEnd: String,
    val status: Int,
    val updated: String
) : Parcelable
