/*
 * Describes one voice or video call as a serializable record linking its conversation, initiator,
 * agent, customer, channel, status, timing and optional quality metrics.
 */
package com.pelritec.rensavik.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts payloads that omit fields; startedAt, endedAt,
 * endedReason and qualityMetrics are null when absent.
 */
@Serializable
data class CallSession(
    val id: String = "",
    val conversationId: String = "",
    val initiatorId: String = "",
    val initiatorType: InitiatorType = InitiatorType.AGENT,
    val agentId: String = "",
    val customerId: String = "",
    val channelName: String = "",
    val agoraToken: String = "",
    val status: CallStatus = CallStatus.INITIATED,
    val callType: CallType = CallType.VOICE,
    val initiatedAt: Long = 0L,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val duration: Int = 0,
    val endedReason: String? = null,
    val qualityMetrics: CallQualityMetrics? = null
)
