/*
 * Thin wrappers around Glide that load an image source into an ImageView, either as given or
 * circle-cropped with an optional placeholder.
 */
package com.mitafen.business.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

object ImageUtils {

    fun load(context: Context, imageView: ImageView, path: Any){
        val manager: RequestManager = Glide.with(context)
        // Only String and Uri sources are accepted; any other type throws before a request is
        // started.
        val builder: RequestBuilder<Drawable> = when(path){
            is String -> manager.load(path)
            is Uri -> manager.load(path)
            else -> throw Exception("type cast error")
        }
        builder.into(imageView)
    }

    fun loadCircleWithPlaceHold(context: Context, imageView: ImageView, path: String, placeholder: Int?){
        val builder = Glide.with(context).load(path)
        // Circle cropping is always applied, and a null placeholder simply means none is set.
        var requestOptions = RequestOptions.circleCropTransform()
        if (placeholder != null){
            requestOptions = requestOptions.placeholder(placeholder)
        }
        builder.apply(requestOptions).into(imageView)
    }

}
