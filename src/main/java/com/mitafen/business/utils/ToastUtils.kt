/*
 * Reuses one Toast across calls: the first call creates it, later calls only replace its text, so
 * a new message replaces the one showing instead of queuing behind it.
 */
package com.mitafen.business.utils

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

object ToastUtils {

    private var toast: Toast? = null

    @SuppressLint("ShowToast")
    fun show(context: Context, message: String){
        if (toast == null) toast = Toast.makeText(context,message,Toast.LENGTH_SHORT)
        else toast!!.setText(message)
        toast!!.show()
    }
}
