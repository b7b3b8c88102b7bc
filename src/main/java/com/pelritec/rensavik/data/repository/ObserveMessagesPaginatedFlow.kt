/*
 * Adapts a flow of raw message document pages into a flow of message lists, wrapping each
 * downstream collector in an ObserveMessagesPaginatedCollector that also holds the repository.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.data.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveMessagesPaginatedFlow(
  private val flow: Flow<List<Map<String, Any?>>>,
  private val repository: ChatRepositoryAndroid
) : Flow<List<Message>> {
  override suspend fun collect(collector: FlowCollector<List<Message>>) {
    flow.collect(ObserveMessagesPaginatedCollector(collector, repository))
  }
}
