/*
 * Serializable audio, video and network quality scores for a call, each defaulting to zero.
 */
package com.pelritec.rensavik.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallQualityMetrics(
    val audioQuality: Int = 0,
    val videoQuality: Int = 0,
    val networkQuality: Int = 0
)
