/*
 * Stand-in for io.agora.rtc2.Constants (Agora's RTC SDK is not served here): the constants the app
 * and the RtcEngine stand-in use.
 */
package io.agora.rtc2

object Constants {
    const val CLIENT_ROLE_BROADCASTER = 1
    const val CHANNEL_PROFILE_COMMUNICATION = 0
    const val ERR_INVALID_ARGUMENT = -2
}
