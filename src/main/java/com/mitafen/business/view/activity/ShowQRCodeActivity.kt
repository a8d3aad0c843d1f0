/*
 * Shows a bill passed as JSON in the DATA extra, which maps service ids to counts, as a QR code.
 * initView only sets the title. initData parses the map to show the summed count, then encodes the
 * unchanged JSON string and copies the BitMatrix pixel by pixel into a bitmap.
 */
package com.mitafen.business.view.activity

import android.graphics.Bitmap
import android.graphics.Color
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.mitafen.business.R
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_show_qrcode.*
import org.jetbrains.anko.dip

/**
 * 收款码：把账单（服务 id 到数量的 JSON）显示为二维码
 */
class ShowQRCodeActivity : BaseActivity() {
    override val layout: Int = R.layout.activity_show_qrcode

    override val mPresenter: BasePresenter? = null

    override fun initView() {
        titleTxt.text = "收款码"
    }

    override fun initData() {
        // A missing extra becomes an empty object, which shows 共0项 and encodes "{}".
        val bill = intent.getStringExtra("DATA") ?: "{}"
        val map: Map<String, Int> = Gson().fromJson(bill, object : TypeToken<Map<String, Int>>() {}.type)
        // Sums counts, not entries: {"s1":2,"s5":1} gives 共3项.
        billInfo.text = "共${map.values.sum()}项"
        val size = dip(240)
        val matrix = QRCodeWriter().encode(bill, BarcodeFormat.QR_CODE, size, size)
        // RGB_565 is enough because only black and white are drawn.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) for (y in 0 until size) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        qrImage.setImageBitmap(bitmap)
    }
}
