package com.bridavio.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Cancels voice capture whenever the owning disposable effect is disposed.
 */
internal class VoiceCaptureDisposer(
    private val voice: VoiceCaptureController,
) : DisposableEffectResult {
    override fun dispose() {
        voice.cancel()
    }
}
