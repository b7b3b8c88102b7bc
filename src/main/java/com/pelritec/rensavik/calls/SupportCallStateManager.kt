/*
 * Process-wide holder for one CallManager. setCallManager replaces any earlier instance, and
 * getCallManager returns null until one is set or after clear.
 */
package com.pelritec.rensavik.calls

/**
 * Global state manager to store active CallManager instance
 */
public object SupportCallStateManager {
    /**
     * A single shared slot: the last setter wins.
     */
    private var _activeCallManager: CallManager? = null

    /**
     * Set the active CallManager
     */
    public fun setCallManager(manager: CallManager) {
        _activeCallManager = manager
    }

    /**
     * Get the active CallManager
     */
    public fun getCallManager(): CallManager? {
        return _activeCallManager
    }

    /**
     * Clear the active CallManager
     */
    public fun clear() {
        _activeCallManager = null
    }
}
