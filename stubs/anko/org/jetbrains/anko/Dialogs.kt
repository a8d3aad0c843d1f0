// Stand-in for org.jetbrains.anko (alert): only the members this app calls, backed by a real AlertDialog.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

class AlertBuilder(ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    /**
     * The flag is stored and can be read back here, whereas Anko's Android builder has no getter
     * and throws on reading it.
     */
    var isCancelable: Boolean = true
        @JvmName("setCancelableFlag") set(value) {
            field = value
            builder.setCancelable(value)
        }

    fun setCancelable(value: Boolean) {
        isCancelable = value
    }

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    internal fun setMessage(message: CharSequence, title: CharSequence?) {
        builder.setMessage(message)
        if (title != null) builder.setTitle(title)
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
    AlertBuilder(this).apply {
        setMessage(message, title)
        init?.invoke(this)
    }
