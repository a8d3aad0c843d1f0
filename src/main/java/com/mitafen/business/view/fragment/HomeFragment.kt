/*
 * Builds the home tab: a transparent toolbar without a back button, plus tiles that open the order
 * list, bill creation, code input, code scanning and trade data screens. The scan tile first
 * checks the camera permission; when it is missing, it requests it with REQUEST_PERMISSION, and
 * the scanner opens later from onRequestPermissionsResult if it is granted. showNewOrder reveals
 * the dot on the orders tile, and tapping that tile hides it again.
 */
package com.mitafen.business.view.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.presenter.HomePresenter
import com.mitafen.business.view.activity.CreateBillActivity
import com.mitafen.business.view.activity.InputCodeActivity
import com.mitafen.business.view.activity.MyOrderActivity
import com.mitafen.business.view.activity.ScanCodeActivity
import com.mitafen.business.view.activity.TradeDataActivity
import com.mitafen.business.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_home.*
import org.jetbrains.anko.support.v4.startActivity

class HomeFragment : BaseFragment(){

    companion object {
        /**
         * Request code that links the camera request in checkPermission to its result in
         * onRequestPermissionsResult.
         */
        const val REQUEST_PERMISSION = 0
    }

    override val layout = R.layout.fragment_home
    override var mPresenter: HomePresenter = HomePresenter(this)

    override fun initView() {
        toolbar.setBackgroundColor(Color.TRANSPARENT)
        back.visibility = View.GONE
        titleTxt.text = activity!!.getString(R.string.home)
        timeGroup.check(today.id)
        timeGroup.setOnCheckedChangeListener { _, _ -> }
        // Tapping the orders tile clears the new-order dot that showNewOrder turned on.
        layout2.onClickNoRepeat{
            dot.visibility = View.GONE
            startActivity<MyOrderActivity>()
        }
        createBill.onClickNoRepeat {
            startActivity<CreateBillActivity>()
        }
        saomaLayout.onClickNoRepeat {
            checkPermission()
        }
        shumaLayout.onClickNoRepeat {
            startActivity<InputCodeActivity>()
        }

        dataLayout.onClickNoRepeat {
            startActivity<TradeDataActivity>()
        }
    }

    override fun initData() {

    }

    fun showNewOrder(){
        // The safe call matters because the synthetic view is null when no layout is attached, so
        // calling this before initView or after the view is gone does nothing.
        dot?.visibility = View.VISIBLE
    }

    private fun checkPermission(){
        // If the permission is already granted, the scanner opens at once; otherwise opening it
        // waits for the permission callback.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION)
        }else{
            startActivity<ScanCodeActivity>()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is empty when the permission request was interrupted
        if(requestCode == REQUEST_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            startActivity<ScanCodeActivity>()
        }
    }
}
