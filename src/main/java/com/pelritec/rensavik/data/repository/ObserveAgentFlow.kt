/*
 * Adapts a flow of raw agent document maps into a flow of User values by passing each upstream
 * emission through a new ObserveAgentCollector.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.data.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper Flow class for observing agent status.
 */
internal class ObserveAgentFlow(
    private val upstream: Flow<Map<String, Any?>?>,
    private val agentId: String
) : Flow<User?> {
    override suspend fun collect(collector: FlowCollector<User?>) {
        upstream.collect(ObserveAgentCollector(collector, agentId))
    }
}
