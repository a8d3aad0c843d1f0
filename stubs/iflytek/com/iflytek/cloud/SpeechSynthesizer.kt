// Stand-in for com.iflytek.cloud.SpeechSynthesizer (cloud speech): init succeeds, spoken texts are recorded.
package com.iflytek.cloud

import android.content.Context
import android.os.Handler
import android.os.Looper

class SpeechSynthesizer private constructor() {
    fun setParameter(key: String, value: String?): Boolean = true

    /** Records [text] in [spoken] and answers 0 (success). */
    fun startSpeaking(text: String, listener: SynthesizerListener?): Int {
        spoken.add(text)
        return 0
    }

    fun stopSpeaking() {}

    fun destroy(): Boolean = true

    companion object {
        /** Every text asked to be spoken, in order; a run reads it. */
        val spoken: MutableList<String> = mutableListOf()

        /** Init success (0) is posted to the main looper, after the caller holds the synthesizer. */
        fun createSynthesizer(context: Context, listener: InitListener?): SpeechSynthesizer {
            if (listener != null) Handler(Looper.getMainLooper()).post { listener.onInit(0) }
            return SpeechSynthesizer()
        }
    }
}
