// Stand-in for com.igexin.sdk.message (push SDK messages): only what this app uses.
package com.igexin.sdk.message

class GTTransmitMessage(val payload: ByteArray)

class GTCmdMessage

class GTNotificationMessage
