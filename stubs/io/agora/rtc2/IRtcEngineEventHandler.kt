/*
 * Stand-in for io.agora.rtc2.IRtcEngineEventHandler (Agora's RTC SDK is not served here): the
 * engine's callbacks, each doing nothing unless overridden.
 */
package io.agora.rtc2

abstract class IRtcEngineEventHandler {
    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}

    open fun onUserJoined(uid: Int, elapsed: Int) {}

    open fun onUserOffline(uid: Int, reason: Int) {}

    open fun onError(err: Int) {}
}
