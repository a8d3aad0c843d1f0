/*
 * String constants for server response and message codes.
 */
package com.mitafen.business.model.http

object Code {
    const val TokenError = "403"
    const val NewOrder = "10001"
    const val NewCollection = "10002"
    const val No_Binding_Phone = "2000201"
}
