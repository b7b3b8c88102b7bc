/*
 * Stand-in for io.agora.rtc2.RtcEngine (Agora's RTC SDK is not served here). No device or media
 * engine is behind it: the audio, video, mute and camera switches answer success (0), and joining
 * a channel reports onJoinChannelSuccess to the event handler of the RtcEngineConfig, on the
 * Android main thread.
 */
package io.agora.rtc2

import android.os.Handler
import android.os.Looper
import kotlin.random.Random

abstract class RtcEngine private constructor(private val config: RtcEngineConfig) {

    fun enableAudio(): Int = 0

    fun enableVideo(): Int = 0

    fun disableVideo(): Int = 0

    fun muteLocalAudioStream(muted: Boolean): Int = 0

    fun switchCamera(): Int = 0

    /**
     * Returns 0 and reports the join with the given uid, or with one chosen here for uid 0. The
     * media options are taken as given: no media flows here.
     */
    fun joinChannel(token: String?, channelName: String, uid: Int, options: ChannelMediaOptions): Int {
        if (channelName.isEmpty()) return Constants.ERR_INVALID_ARGUMENT
        val joinedUid = if (uid != 0) uid else Random.nextInt(1, Int.MAX_VALUE)
        val requestedAt = System.currentTimeMillis()
        Handler(Looper.getMainLooper()).post {
            config.mEventHandler?.onJoinChannelSuccess(channelName, joinedUid, (System.currentTimeMillis() - requestedAt).toInt())
        }
        return 0
    }

    fun leaveChannel(): Int = 0

    companion object {
        @JvmStatic
        fun create(config: RtcEngineConfig): RtcEngine = object : RtcEngine(config) {}
    }
}
