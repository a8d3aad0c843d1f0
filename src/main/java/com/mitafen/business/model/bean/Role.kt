/*
 * Nullable shop and craftsman fields plus a mutable isSelected flag, false by default.
 */
package com.mitafen.business.model.bean

data class Role(
    val name:String?,
    val shopsName:String?,
    val craftsmanName:String?,
    var isSelected:Boolean = false,
    val shopHoursClose:String?,
    val shopHoursOpen:String?,
    val shopsId:String?,
    val status:String?,
    val shopsUrl:String?
)
