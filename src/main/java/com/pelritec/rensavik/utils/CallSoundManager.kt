/*
 * Contract for starting and stopping a ringing sound during calls.
 */
package com.pelritec.rensavik.utils

interface CallSoundManager {
    fun startRinging()
    fun stopRinging()
}
