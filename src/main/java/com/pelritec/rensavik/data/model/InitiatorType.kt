/*
 * Tells an agent from a customer as initiator; kotlinx.serialization encodes it by constant name
 * by default.
 */
package com.pelritec.rensavik.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class InitiatorType {
    AGENT,
    CUSTOMER
}
