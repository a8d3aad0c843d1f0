package com.mitafen.business.model.http

/**
 * Response envelope around a payload of type T; data may be null.
 */
data class JsonResult<T>(
        val success: Boolean,
        val data: T?,
        val code: String,
        val message: String
)
