/*
 * Stand-in for io.agora.rtc2.RtcEngineConfig (Agora's RTC SDK is not served here): the settings
 * given to RtcEngine.create.
 */
package io.agora.rtc2

import android.content.Context

class RtcEngineConfig {
    @JvmField
    var mContext: Context? = null

    @JvmField
    var mAppId: String? = null

    @JvmField
    var mEventHandler: IRtcEngineEventHandler? = null
}
