/*
 * Pairs a download URL with a description text, both non-null.
 */
package com.mitafen.business.model.bean

data class Update (val downloadUrl: String, val describe: String)
