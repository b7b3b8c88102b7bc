/*
 * Stages a call passes through, ending in ENDED or FAILED.
 */
package com.pelritec.rensavik.calls

public enum class CallState {
    IDLE, INITIATING, RINGING, CONNECTING, CONNECTED, ENDED, FAILED
}
