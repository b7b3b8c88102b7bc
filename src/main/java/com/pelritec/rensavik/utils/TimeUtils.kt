package com.pelritec.rensavik.utils

/**
 * Returns the current time in milliseconds since the Unix epoch.
 */
fun getCurrentTimeMillis(): Long = System.currentTimeMillis()
