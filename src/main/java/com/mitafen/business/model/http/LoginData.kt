package com.mitafen.business.model.http

import com.mitafen.business.model.bean.Role

/**
 * Login payload with user identifiers and Int flags; obj holds an optional Role.
 */
data class LoginData(
        val userName: String,
        val userId: String,
        val groupId: String,
        val mobile: String,
        val hasPayPass: Int,
        val orderNotify: Int,
        val collectionNotify: Int,
        val notification: Int,
        val obj: Role?
)
