/*
 * Keeps a separate read time for the agent and for the customer, each null by default.
 */
package com.pelritec.rensavik.data.model

data class ReadByStatus(
    val agent: Long? = null,
    val customer: Long? = null
)
