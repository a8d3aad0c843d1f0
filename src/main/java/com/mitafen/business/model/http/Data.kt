/*
 * Generic wrapper pairing a string code with a payload that may be null.
 */
package com.mitafen.business.model.http

data class Data<T>(val code: String, val data: T?)
