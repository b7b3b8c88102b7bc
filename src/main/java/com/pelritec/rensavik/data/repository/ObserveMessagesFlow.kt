/*
 * Adapts a flow of raw message document lists into a flow of Message lists, giving each collection
 * its own ObserveMessagesCollector bound to the repository.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.data.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper Flow class for observing messages.
 */
internal class ObserveMessagesFlow(
    private val upstream: Flow<List<Map<String, Any?>>>,
    private val repository: ChatRepositoryAndroid
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        upstream.collect(ObserveMessagesCollector(collector, repository))
    }
}
