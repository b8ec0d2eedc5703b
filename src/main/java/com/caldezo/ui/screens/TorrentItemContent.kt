/*
 * Renders the torrent row at a lazy-list index, with a remembered open action built from
 * onOpenTorrent and a delete callback that only records the torrent in torrentToDelete.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldezo.data.TorrentSummary

class TorrentItemContent(
    private val items: List<TorrentSummary>,
    private val onOpenTorrent: (String) -> Unit,
    private val torrentToDelete: MutableState<TorrentSummary?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items.
        val torrent = items[index]
        TorrentItemRow(
            torrent = torrent,
            onOpen = rememberOpenTorrentAction(torrent, onOpenTorrent),
            onDelete = { torrentToDelete.value = torrent },
        )
    }
}
