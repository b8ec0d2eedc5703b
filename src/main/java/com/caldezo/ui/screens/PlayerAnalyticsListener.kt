/*
 * Writes the video decoder name into shared Compose state each time the player reports that a
 * video decoder was initialized, so the UI can show it.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.analytics.AnalyticsListener

class PlayerAnalyticsListener(
  private val videoDecoderNameState: MutableState<String>
) : AnalyticsListener {
  override fun onVideoDecoderInitialized(
    eventTime: AnalyticsListener.EventTime,
    decoderName: String,
    initializedTimestampMs: Long,
    initializationDurationMs: Long
  ) {
    setVideoDecoderName(videoDecoderNameState, decoderName)
  }
}
