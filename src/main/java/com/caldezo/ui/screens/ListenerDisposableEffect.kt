/*
 * Detaches both the tracks listener and the analytics listener from the player when the owning
 * Compose effect is disposed.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ListenerDisposableEffect(
  private val player: ExoPlayer,
  private val listener: PlayerTracksListener,
  private val analyticsListener: PlayerAnalyticsListener
) : DisposableEffectResult {
  override fun dispose() {
    player.removeListener(listener)
    player.removeAnalyticsListener(analyticsListener)
  }
}
