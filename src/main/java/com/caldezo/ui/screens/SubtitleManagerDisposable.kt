/*
 * Compose effect cleanup that removes the cue listener from the controller's player once the
 * effect leaves composition.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class SubtitleManagerDisposable(
    private val controller: SubtitleController,
    private val listener: SubtitleCueListener,
) : DisposableEffectResult {
    /**
     * Detaches the listener on dispose.
     */
    override fun dispose() = controller.player.removeListener(listener)
}
