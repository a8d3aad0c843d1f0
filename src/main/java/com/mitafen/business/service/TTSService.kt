/*
 * Bound service that speaks text aloud with the iflytek SpeechSynthesizer. onCreate starts
 * creation of the synthesizer. Its InitListener callback records whether setup succeeded and then
 * applies the voice, speed, volume and output-file settings. Clients bind, get the service
 * instance through LocalBinder and call speak, which only works after that callback has reported
 * success. onDestroy stops and releases the synthesizer only if setup succeeded.
 */
package com.mitafen.business.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.mitafen.business.App
import com.mitafen.business.utils.ToastUtils
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechSynthesizer

class TTSService : Service() {
    private var mTts: SpeechSynthesizer? = null
    private val binder: LocalBinder = LocalBinder()
    private val voicer = "xiaoyan"
    /**
     * Evaluated when the service is constructed; the !! throws if the external cache directory is
     * unavailable.
     */
    private val path = App.instance.externalCacheDir!!.absolutePath+"/notification/tts.wav"
    private var initSuccess = false

    override fun onCreate() {
        super.onCreate()
        init()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        if (initSuccess && mTts != null){
            mTts!!.stopSpeaking()
            mTts!!.destroy()
        }
    }

    /**
     * 初始化语音合成
     */
    private fun init(){
        mTts = SpeechSynthesizer.createSynthesizer(App.instance, InitListener {
            // The listener code is treated as success only when it equals 0; any other value shows
            // the failure toast.
            initSuccess = it == 0
            if (initSuccess) {
                // mTts is assigned only after createSynthesizer returns, so this guard covers a
                // callback that runs before that assignment.
                if (mTts != null) {
                    mTts!!.setParameter("engine_type", "cloud")
                    mTts!!.setParameter("voice_name", voicer)
                    mTts!!.setParameter("speed", "50")
                    mTts!!.setParameter("pitch", "50")
                    mTts!!.setParameter("volume", "100")
                    mTts!!.setParameter("stream_type", "3")
                    mTts!!.setParameter("request_audio_focus", "true")
                    mTts!!.setParameter("audio_format", "wav")
                    mTts!!.setParameter("tts_audio_path", path)
                }
            }else{
                ToastUtils.show(this@TTSService, "初始化失败")
            }
        })
    }

    /**
     * 语音播报
     * @param content 播报内容
     */
    fun speak(content: String){
        // Calls made before the init callback has fired also land in the failure branch.
        if (initSuccess){
            val code = if (mTts != null) mTts!!.startSpeaking(content,null) else null
            // A null code (no synthesizer) and any nonzero start code are both reported as a
            // synthesis failure.
            if (code == null || code != 0){
                ToastUtils.show(this,"合成失败")
            }
        }else{
            ToastUtils.show(this,"初始化失败")
        }
    }

    /**
     * Declared inner so it can hand the enclosing service instance to clients bound in the same
     * process.
     */
    inner class LocalBinder : Binder() {
        val service: TTSService
            get() = this@TTSService
    }
}
