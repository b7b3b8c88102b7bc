/*
 * Effect cleanup that stops the ringing sound when its DisposableEffect leaves composition.
 */
package com.pelritec.rensavik.ui.call

import androidx.compose.runtime.DisposableEffectResult
import com.pelritec.rensavik.utils.CallSoundManager

internal class CallScreenDisposable(
    private val soundManager: CallSoundManager
) : DisposableEffectResult {
    override fun dispose() {
        soundManager.stopRinging()
    }
}
