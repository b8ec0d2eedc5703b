/*
 * Tears down the player screen when its Compose effect is disposed. It saves the playback position
 * and duration for the title, and if full screen was active it restores unspecified orientation
 * and shows the system bars again. It releases the player last, after its position has been read.
 */
package com.caldezo.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.ExoPlayer
import com.caldezo.data.PlaybackHistoryStore

// ── Dispose ──────────────────────────────────────────────────────────────────
class PlayerDisposableEffect(
  private val historyStore: PlaybackHistoryStore,
  private val title: String,
  private val player: ExoPlayer,
  private val activity: Activity?,
  private val window: Window?,
  private val isFullScreenState: MutableState<Boolean>
) : DisposableEffectResult {
  override fun dispose() {
    // An unknown duration is reported as a negative value, so it is stored as 0.
    historyStore.savePosition(title, player.currentPosition, player.duration.coerceAtLeast(0L))
    if (isFullScreen(isFullScreenState)) {
      activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
      window?.let { w -> WindowCompat.getInsetsController(w, w.decorView).show(WindowInsetsCompat.Type.systemBars()) }
    }
    player.release()
  }
}
