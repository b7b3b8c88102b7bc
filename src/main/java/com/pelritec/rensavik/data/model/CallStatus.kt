/*
 * Lists the lifecycle states a call session can report, serialized by name.
 */
package com.pelritec.rensavik.data.model

import kotlinx.serialization.Serializable

    @Serializable
    enum class CallStatus { INITIATED, RINGING, ACTIVE, ENDED, MISSED, REJECTED }
