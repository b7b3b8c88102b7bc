/*
 * Copies every emitted agent into observedAgent, including null, so the state always holds the
 * flow's latest value and a null emission replaces any previous agent.
 */
package com.pelritec.rensavik.ui.chat

import com.pelritec.rensavik.data.model.User

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] for observing the current agent's [User] data.
 *
 * It updates the provided `observedAgent` state whenever a new agent data is emitted.
 *
 * @property observedAgent A mutable state to store the observed agent [User] data.
 */
internal class AgentCollector(
    private val observedAgent: androidx.compose.runtime.MutableState<User?>
) : FlowCollector<User?> {
    /**
     * Collects the agent [User] data and updates the `observedAgent` state.
     *
     * @param value The new [User] data or null.
     */
    override suspend fun emit(value: User?) {
        observedAgent.value = value
    }
}
