// Stand-in for org.jetbrains.anko (intents): only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(createIntent(this, T::class.java, params))

/** An Intent for [clazz] with each pair put as an extra. */
@PublishedApi
internal fun createIntent(ctx: Context, clazz: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(ctx, clazz)
    for ((key, value) in params) {
        // Bundle, Short, Byte, Char and array values, which Anko accepts, fall to the else branch
        // and throw here.
        when (value) {
            null -> intent.putExtra(key, null as Serializable?)
            is String -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
        }
    }
    return intent
}
