/*
 * Stand-in for io.agora.rtc2.ChannelMediaOptions (Agora's RTC SDK is not served here): the
 * per-channel media options; null means "leave as it is".
 */
package io.agora.rtc2

class ChannelMediaOptions {
    @JvmField
    var clientRoleType: Int? = null

    @JvmField
    var channelProfile: Int? = null

    @JvmField
    var publishMicrophoneTrack: Boolean? = null

    @JvmField
    var autoSubscribeAudio: Boolean? = null
}
