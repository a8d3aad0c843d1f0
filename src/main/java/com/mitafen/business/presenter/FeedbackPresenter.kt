/*
 * Uploads picked images as one multipart form and sends a feedback entry through the shared api.
 * The upload passes the result's String data to onComplete. feedback takes an optional photo
 * String and sends it with the other fields.
 */
package com.mitafen.business.presenter

import android.net.Uri

import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.utils.SystemUtils
import com.mitafen.business.view.base.BaseView

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class FeedbackPresenter(view: BaseView) : BasePresenter(view){
    /**
     * 上传图片
     */
    fun getPicAddressList(tags: List<Uri>, onComplete: (String) -> Unit, onError: ()-> Unit){
        addNetSubscription(
            api.uploadPic(createRequest(tags)),
            { onComplete(it.data!!)},
            { onError() }
        )
    }

    /**
     * Each Uri becomes one form part named by its position. For example, two images give parts
     * "file0" and "file1", each carrying its file's own name.
     */
    private fun createRequest(tags: List<Uri>): MultipartBody{
        val builder = MultipartBody.Builder()
        // 创建多个请求体
        for ((index,tag) in tags.withIndex()){
            val file = File(SystemUtils.getRealFilePath(tag))
            // Every part is labelled image/png, whatever the picked image's format is.
            val body = RequestBody.create(MediaType.parse("image/png"),file)
            builder.addFormDataPart(
                "file$index",
                file.name,
                body
            )
        }
        builder.setType(MultipartBody.FORM)
        return builder.build()
    }

    /**
     * 反馈
     */
    fun feedback(type: String, content: String, photo: String?, phone: String, onComplete: ()-> Unit, onError: ()-> Unit){
        // Only non-blank content and phone and a non-null photo are put in the map. For example,
        // content "  " is left out entirely rather than sent empty.
        val map = mutableMapOf<String, String>()
        if (content.isNotBlank()) map["content"] = content
        if (phone.isNotBlank()) map["phone"] = phone
        if (photo != null) map["photo"] = photo
        addNetSubscription(
            api.feedback(type, UserInfo.userId, map),
            { onComplete() },
            { onError() }
        )
    }
}
