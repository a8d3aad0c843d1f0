/*
 * Shows a simple about screen: it hands its layout to BaseActivity, sets a fixed title in initView
 * and fills the version label in initData with the version name from SystemUtils.
 */
package com.mitafen.business.view.activity

import android.annotation.SuppressLint
import com.mitafen.business.R
import com.mitafen.business.presenter.BasePresenter
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity() {

    override val layout: Int
        get() = R.layout.activity_about

    override val mPresenter: BasePresenter? = null

    override fun initView() {
        titleTxt.text = "关于"
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        version.text = "版本号 ${SystemUtils.getVersionName()}"
    }
}
