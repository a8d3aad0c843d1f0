/*
 * Collects a feedback report made of one category chosen from six tag views, free text with a live
 * character count, an optional phone number and up to nine gallery images, and submits it through
 * the presenter. A picture slot starts a pick by storing itself in imageView, and the image is
 * chosen only after the storage read permission is confirmed or granted. The picked Uri is stored
 * as that slot's view tag, and a new empty slot is appended. On submit, the Uris read back from
 * the slot tags are uploaded first, and the returned addresses are sent with the feedback. The
 * activity closes on success.
 */
package com.mitafen.business.view.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mitafen.business.R
import com.mitafen.business.extension.onClickNoRepeat
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.presenter.FeedbackPresenter
import com.mitafen.business.utils.ImageUtils
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.utils.ToastUtils
import com.mitafen.business.view.base.BaseActivity
import org.jetbrains.anko.dip

class FeedbackActivity : BaseActivity() {

    override val layout = R.layout.activity_feedback
    override val mPresenter = FeedbackPresenter(this)
    /**
     * Index into tagList of the selected category, or -1 when none is selected; the submit button
     * is enabled only while this is not -1.
     */
    private var tag = -1
    private lateinit var tagList: List<TextView>
    /**
     * Slot waiting for a gallery result. While it is non-null, taps on other empty slots start no
     * second pick; it is cleared on permission denial, on a result and on cancel.
     */
    private var imageView: ImageView? = null

    override fun initView() {

        findViewById<TextView>(R.id.titleTxt).text = getString(R.string.feedback)

        // Toggles the phone field between locked and editing. Confirming ("确定") checks the format
        // before locking it again with the "修改" label.
        findViewById<TextView>(R.id.change).onClickNoRepeat {
            if (findViewById<TextView>(R.id.phone).isEnabled) {
                // An empty number is accepted; only a non-empty number must pass
                // SystemUtils.isPhone.
                if (findViewById<TextView>(R.id.phone).text.isNotEmpty() && !SystemUtils.isPhone(findViewById<TextView>(R.id.phone).text.toString())) {
                    ToastUtils.show(this, "输入手机号格式有误")
                    return@onClickNoRepeat
                }
                findViewById<TextView>(R.id.phone).isEnabled = false
                findViewById<TextView>(R.id.change).text = "修改"
                findViewById<TextView>(R.id.phone).background = null
            } else {
                findViewById<TextView>(R.id.phone).isEnabled = true
                findViewById<TextView>(R.id.change).text = "确定"
                findViewById<TextView>(R.id.phone).setBackgroundResource(R.drawable.gray_rect_stroke_three)
            }
        }

        tagList = listOf(
            findViewById(R.id.tag1),
            findViewById(R.id.tag2),
            findViewById(R.id.tag3),
            findViewById(R.id.tag4),
            findViewById(R.id.tag5),
            findViewById(R.id.tag6)
        )

        tagList.forEachIndexed { index, tv ->
            tv.onClickNoRepeat {

                // Selecting a tag deselects all the others, so at most one is selected. Tapping
                // the selected tag clears the choice.
                if (!tv.isSelected) {
                    tag = index
                    tagList.filterIndexed { i, textView -> i != tag }.forEach { textView -> textView.isSelected = false }
                } else {
                    tag = -1
                }
                tv.isSelected = !tv.isSelected
                findViewById<TextView>(R.id.complete).isEnabled = tag != -1
            }
        }

        findViewById<EditText>(R.id.text).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            @SuppressLint("SetTextI18n")
            override fun onTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {
                // Shows the current length against 500, for example "37/500".
                findViewById<TextView>(R.id.num).text = "${text.length}/500"
            }
        })

        // Makes the picture row at least as wide as the screen.
        SystemUtils.getScreenSize(this) { width, height ->
            findViewById<LinearLayout>(R.id.picLayout).minimumWidth = width
        }

        // The layout's first child is the initial add-picture slot, registered with index 0.
        val imageView = findViewById<LinearLayout>(R.id.picLayout).getChildAt(0) as ImageView
        addPicOnClick(imageView, 0)

        findViewById<TextView>(R.id.complete).onClickNoRepeat {

            val phone = findViewById<EditText>(R.id.phone).text.toString()

            if (phone.isNotEmpty() && !SystemUtils.isPhone(phone)) {

                ToastUtils.show(this, "手机号码无效")
            } else {
                val list = ArrayList<Uri>()
                // A slot counts as a picture only if its tag, keyed by its own id, holds a Uri;
                // empty add slots have no tag and are skipped.
                for (index in 0..findViewById<LinearLayout>(R.id.picLayout).childCount - 1) {
                    val view = findViewById<LinearLayout>(R.id.picLayout).getChildAt(index)
                    val uri = view.getTag(view.id)
                    if (uri != null) {
                        list.add(uri as Uri)
                    }
                }

                // With no pictures, the feedback is sent directly with a null picture list;
                // otherwise it is sent only from the upload callback.
                if (list.isEmpty()) {
                    // tagList[tag] relies on tag being set, because the submit button is enabled
                    // only while a tag is selected.
                    mPresenter.feedback(tagList[tag].text.toString(), findViewById<EditText>(R.id.text).text.toString(), null, phone, { finish() }, {})
                } else {
                    mPresenter.getPicAddressList(list, { picList -> mPresenter.feedback(tagList[tag].text.toString(), findViewById<EditText>(R.id.text).text.toString(), picList, phone, { finish() }, {}) }, {})
                }
            }
        }
    }

    override fun initData() {

        // Prefills the phone field with the stored user's mobile number.
        findViewById<EditText>(R.id.phone).setText(UserInfo.mobile)
    }

    private fun addPicOnClick(imageView: ImageView, index: Int) {

        imageView.onClickNoRepeat {
            // A filled slot is removed when tapped. In the one case where index is 8 and the row
            // already has nine children, the slot is instead reset to the add icon and its Uri tag
            // is dropped.
            if (imageView.getTag(imageView.id) != null) {
                if (index == 8 && findViewById<LinearLayout>(R.id.picLayout).childCount == 9) {
                    imageView.setImageResource(R.mipmap.add_pic)
                    imageView.setTag(imageView.id, null)
                } else {
                    findViewById<LinearLayout>(R.id.picLayout).removeView(imageView)
                }
            } else {
                if (this@FeedbackActivity.imageView == null) {
                    this@FeedbackActivity.imageView = imageView
                    if (checkPermission()) {
                        openAlbum()
                    } else {
                        // The result arrives in onRequestPermissionsResult, which opens the album
                        // or clears the pending slot.
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION)
                    }
                }
            }
        }
    }

    fun openAlbum() {

        //从图库选取图片
        val intent = Intent(Intent.ACTION_PICK, null)
        // Limits the picker to images in external media storage; the result returns with request
        // code OpenAlbum.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, OpenAlbum)
    }

    fun checkPermission(): Boolean {

        //检查读取存储权限
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == REQUEST_PERMISSION) {

            // Any outcome other than a granted first result, including an empty array, drops the
            // pending slot so that another tap can retry.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openAlbum()
            } else {
                imageView = null
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {

            if (requestCode == OpenAlbum) {

                val uri = data!!.data
                imageView?.let {
                    //将拿到的图片uri添加进相应的ImageView
                    ImageUtils.load(this, it, uri)
                    //设置图片imageView的id来关联imageView
                    it.setTag(it.id, uri)
                }
                // Cleared after every OK result, so the next empty slot can start a pick.
                imageView = null

                // Caps the row at nine children. A new slot is added only while fewer than nine
                // exist.
                if (findViewById<LinearLayout>(R.id.picLayout).childCount < 9) {
                    //拓展新的ImageView以便于上传更多的图片
                    val imageParent = findViewById<LinearLayout>(R.id.picLayout)
                    val imageChild = ImageView(this).apply {

                        layoutParams = ViewGroup.LayoutParams(context.dip(60), context.dip(60))
                        setImageResource(R.mipmap.add_pic)
                        scaleType = ImageView.ScaleType.FIT_XY
                        // Index is the child count before addView. For example, with one filled
                        // slot the new slot gets index 1, and the ninth slot gets index 8.
                        addPicOnClick(this, this@FeedbackActivity.findViewById<LinearLayout>(R.id.picLayout).childCount)
                    }
                    imageParent.addView(imageChild)
                }
            }
        } else {
            // Cancelled or failed picks release the pending slot without changing it.
            imageView = null
        }
    }

    /**
     * Request codes that match picker results and permission results back to this activity.
     */
    companion object {
        const val OpenAlbum = 1
        const val REQUEST_PERMISSION = 2
    }

}
