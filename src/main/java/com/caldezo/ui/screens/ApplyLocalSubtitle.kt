/*
 * Switches playback to a subtitle file that is not part of the media: it records the file for the
 * title, hides the media's own text tracks, then hands over to the caller's onApplied.
 */
package com.caldezo.ui.screens

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Player

import com.caldezo.data.PlaybackHistoryStore

/**
 * Remembers the subtitle for the title and turns the embedded text tracks off, so only the
 * external one shows; onApplied then has the player parse it.
 */
fun applyLocalSubtitle(
    player: Player,
    historyStore: PlaybackHistoryStore,
    title: String,
    uri: Uri,
    fileName: String,
    onApplied: () -> Unit,
) {
    historyStore.saveExternalSubtitle(title, uri.toString())
    // Clears an earlier Off choice for the title; the player screen parses the saved file only
    // while Off is not set.
    historyStore.setSubtitlesOff(title, false)
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build()
    onApplied()
}
