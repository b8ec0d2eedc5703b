/*
 * Remembers a click handler that writes the torrent summary into the given deletion state,
 * replacing any earlier selection.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldezo.data.TorrentSummary

@Composable
internal fun rememberSelectTorrentForDeletionAction(t: TorrentSummary, torrentToDelete: MutableState<TorrentSummary?>): () -> Unit =
    remember(t, torrentToDelete) { { torrentToDelete.value = t } }
