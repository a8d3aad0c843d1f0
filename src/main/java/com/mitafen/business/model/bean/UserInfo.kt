/*
 * Keeps the signed-in account's profile and settings in SharedPreferences, exposing each value as
 * a property. Each getter reads its key and each setter writes it back with apply(). Most values
 * live in the "user" file reached through prefs. userList and token live in a separate "other"
 * file, so clean() wipes the profile but keeps those two. Before any write, reads return the
 * default passed to the getter. Every access goes through App.instance, so it must be ready first.
 */
package com.mitafen.business.model.bean

import android.content.Context
import com.mitafen.business.App

object UserInfo {

    /**
     * Created on first use, so the "user" file is opened only when a profile property or clean()
     * is first touched.
     */
    private val prefs by lazy { App.instance.getSharedPreferences("user", Context.MODE_PRIVATE) }

    /**
     * Removes every key in the "user" file only. Token and userList stay in "other", so a device
     * keeps its saved accounts and token across a logout that calls this.
     */
    fun clean() {
        prefs.edit().clear().apply()
    }

    /**
     * Read straight from the "other" file on each access, with an empty HashSet when the key was
     * never written.
     */
    var userList: Set<String>
        get() = App.instance.getSharedPreferences("other", Context.MODE_PRIVATE).getStringSet("userList",
                HashSet())
        set(value) {
            // The whole set is replaced on each write, so adding one account means reading
            // userList, copying it, adding to the copy and assigning it back.
            App.instance.getSharedPreferences("other", Context.MODE_PRIVATE).edit().putStringSet("userList",
                    value).apply()
        }
    var userName: String
        get() = prefs.getString("userName", "")
        set(value) {
            // apply() updates the in-memory copy at once and writes to disk in the background, so
            // a read right after a set sees the new value.
            prefs.edit().putString("userName", value).apply()
        }
    var userId: String
        get() = prefs.getString("userId", "")
        set(value) {
            prefs.edit().putString("userId", value).apply()
        }
    var groupId: String
        get() = prefs.getString("groupId", "")
        set(value) {
            prefs.edit().putString("groupId", value).apply()
        }
    var name: String
        get() = prefs.getString("name", "")
        set(value) {
            prefs.edit().putString("name", value).apply()
        }
    var mobile: String
        get() = prefs.getString("mobile", "")
        set(value) {
            prefs.edit().putString("mobile", value).apply()
        }
    var shopHoursOpen: String
        get() = prefs.getString("openTime", "")
        set(value) {
            prefs.edit().putString("openTime", value).apply()
        }
    var shopHoursClose: String
        get() = prefs.getString("closeTime", "")
        set(value) {
            prefs.edit().putString("closeTime", value).apply()
        }
    var shopsId: String
        get() = prefs.getString("shopsId", "")
        set(value) {
            prefs.edit().putString("shopsId", value).apply()
        }
    /**
     * Unlike the other string fields, status defaults to "1", so a cleared profile reads as "1"
     * rather than empty.
     */
    var status: String
        get() = prefs.getString("status", "1")
        set(value) {
            prefs.edit().putString("status", value).apply()
        }
    var shopsUrl: String
        get() = prefs.getString("shopsUrl", "")
        set(value) {
            prefs.edit().putString("shopsUrl", value).apply()
        }
    /**
     * Int flags default to 0 when unset or after clean().
     */
    var hasPayPass: Int
        get() = prefs.getInt("hasPayPass", 0)
        set(value) {
            prefs.edit().putInt("hasPayPass", value).apply()
        }
    var orderNotify: Int
        get() = prefs.getInt("orderNotify", 0)
        set(value) {
            prefs.edit().putInt("orderNotify", value).apply()
        }
    var collectionNotify: Int
        get() = prefs.getInt("collectionNotify", 0)
        set(value) {
            prefs.edit().putInt("collectionNotify", value).apply()
        }
    var notification: Int
        get() = prefs.getInt("notification", 0)
        set(value) {
            prefs.edit().putInt("notification", value).apply()
        }
    /**
     * Defaults to 5 rather than 0, so a fresh or cleared profile starts with five chances.
     */
    var changePayPasswordChance: Int
        get() = prefs.getInt("changePayPasswordChance", 5)
        set(value) {
            prefs.edit().putInt("changePayPasswordChance", value).apply()
        }
    /**
     * Stored in "other" beside userList, so clean() does not erase it.
     */
    var token: String
        get() = App.instance.getSharedPreferences("other", Context.MODE_PRIVATE).getString("token", "")
        set(value) {
            App.instance.getSharedPreferences("other", Context.MODE_PRIVATE).edit().putString("token",
                    value).apply()
        }
}
