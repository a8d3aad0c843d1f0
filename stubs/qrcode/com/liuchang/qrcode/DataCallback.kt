// Stand-in for com.liuchang.qrcode.DataCallback (QR scanner): receives a decoded text.
package com.liuchang.qrcode

import android.graphics.Bitmap

interface DataCallback {
    fun handleDecode(result: String, bitmap: Bitmap?)
}
