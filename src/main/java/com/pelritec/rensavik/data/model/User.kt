package com.pelritec.rensavik.data.model

/**
 * Represents a user in the system
 */
data class User(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val isOnline: Boolean = false,
    val lastSeen: Long? = null
)
