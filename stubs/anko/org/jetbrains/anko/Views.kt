// Stand-in for org.jetbrains.anko (dimensions, view properties, services): only the members this app calls.
package org.jetbrains.anko

import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

private fun noGetter(): Nothing = throw UnsupportedOperationException("Property does not have a getter")

/**
 * Reading gives the current color here, whereas Anko's textColor getter throws.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var View.backgroundColor: Int
    get() = noGetter()
    set(v) = setBackgroundColor(v)

var View.backgroundResource: Int
    get() = noGetter()
    set(v) = setBackgroundResource(v)

var View.backgroundDrawable: Drawable?
    get() = background
    set(v) {
        background = v
    }

var PopupWindow.backgroundDrawable: Drawable?
    get() = background
    set(v) = setBackgroundDrawable(v)

var ImageView.imageResource: Int
    get() = noGetter()
    set(v) = setImageResource(v)

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
