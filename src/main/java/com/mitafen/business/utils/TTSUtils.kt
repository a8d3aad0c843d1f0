/*
 * Holds one SpeechSynthesizer, created from the application instance with no init listener when
 * this object is first accessed, along with engine type and voice name values.
 */
package com.mitafen.business.utils

import android.content.Context

import com.mitafen.business.App
import com.iflytek.cloud.SpeechSynthesizer

object TTSUtils {

    //语音合成对象
    private val mTts: SpeechSynthesizer

    private val mEngineType = "cloud"

    //发音人
    private val voicer = "xiaoyan"

    init {
        //创建SpeechSynthesizer对象
        mTts = SpeechSynthesizer.createSynthesizer(App.instance, null)
    }


    fun speack(context: Context){

    }
}
