/*
 * Remembers a click handler that passes the torrent's id to the open callback.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.caldezo.data.TorrentSummary

@Composable
internal fun rememberOpenTorrentAction(t: TorrentSummary, onOpenTorrent: (String) -> Unit): () -> Unit =
    remember(t, onOpenTorrent) { { onOpenTorrent(t.id) } }
