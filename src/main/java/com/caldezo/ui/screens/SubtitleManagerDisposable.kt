package com.caldezo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

internal class SubtitleManagerDisposable(
    private val controller: SubtitleController,
    private val listener: SubtitleCueListener,
) : DisposableEffectResult {
    /**
     * Detaches the listener on dispose; listener must be a Player.Listener or the cast throws.
     */
    override fun dispose() = controller.player.removeListener(listener as Player.Listener)
}
