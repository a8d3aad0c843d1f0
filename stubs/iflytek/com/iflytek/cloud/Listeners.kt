// Stand-in for com.iflytek.cloud InitListener and SynthesizerListener: only what this app uses.
package com.iflytek.cloud

fun interface InitListener {
    fun onInit(code: Int)
}

interface SynthesizerListener
