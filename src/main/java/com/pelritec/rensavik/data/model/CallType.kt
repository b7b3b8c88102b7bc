/*
 * Distinguishes voice from video calls; CallSession defaults to VOICE.
 */
package com.pelritec.rensavik.data.model

import kotlinx.serialization.Serializable

    @Serializable
    enum class CallType { VOICE, VIDEO }
