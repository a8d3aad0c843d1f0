// Stand-in for org.jetbrains.anko.support.v4: only the Fragment members this app calls.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.support.v4.app.Fragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.createIntent

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(createIntent(requireActivity(), T::class.java, params))

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(createIntent(requireActivity(), T::class.java, params), requestCode)

fun Fragment.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
    requireActivity().alert(message, title, init)
