/*
 * Draws the library's list rows: account downloads, account torrents and saved local files. Each
 * row is a card holding a text column that takes the spare width, followed by trailing icon
 * buttons. The rows only show state and call back; the screen decides what play, download, cancel
 * and delete do. Download rows and local file rows share FileInfo, which looks up playback
 * progress by the file's name.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldezo.data.DownloadItem
import com.caldezo.data.PlaybackHistoryStore
import com.caldezo.data.TorrentSummary
import com.caldezo.ui.tvFocusBorder
import com.caldezo.ui.tvFocusBorderCircle

/**
 * One account download: Play, then Download / "n%" with Cancel / "Saved", then Delete.
 * A progress of -1 counts as saved, like isDownloaded.
 */
@Composable
fun DownloadItemRow(
    download: DownloadItem,
    progress: Int?,
    isDownloaded: Boolean,
    historyStore: PlaybackHistoryStore,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
    onRemove: () -> Unit,
    onDelete: () -> Unit,
) {
    // Buttons appear left to right in call order, so Play always comes before the state-dependent
    // part and Delete is always last.
    LibraryCard {
        FileInfo(download.filename, download.filesize, historyStore)
        RowIcon(Icons.Default.PlayArrow, "Play", onPlay)
        when {
            // The saved state wins over any progress value, so a finished file never shows a
            // percentage. -1 is the mark the view model stores once a download is saved.
            isDownloaded || progress == -1 ->
                Text("Saved", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            // 0..99 means the download is running: 37 shows "37%" and a Cancel button wired to
            // onRemove. Any other value, including null or 100, falls through to the Download
            // button.
            progress != null && progress in 0..99 -> {
                Text("$progress%", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                RowIcon(Icons.Default.Close, "Cancel download", onRemove)
            }
            else -> RowIcon(Icons.Default.Download, "Download", onDownload)
        }
        // Delete is shown whatever the download state is.
        RowIcon(Icons.Default.Delete, "Delete", onDelete)
    }
}

/** One account torrent: name, status and progress; tapping it opens the torrent. */
@Composable
fun TorrentItemRow(torrent: TorrentSummary, onOpen: () -> Unit, onDelete: () -> Unit) {
    LibraryCard {
        // weight(1f) gives the column the width the two icons leave. The whole column is
        // clickable, with the same effect as the arrow button. A null progress shows as "0%".
        Column(modifier = Modifier.weight(1f).clickable(onClick = onOpen).tvFocusBorder().padding(8.dp)) {
            Text(text = torrent.filename, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            Text(text = torrent.status, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            // Progress is a percentage; 42.5 shows as "42%".
            Text(
                text = "${(torrent.progress ?: 0.0).toInt()}%",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Calls the same onOpen as tapping the text column.
        RowIcon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Open", onOpen)
        RowIcon(Icons.Default.Delete, "Delete", onDelete)
    }
}

/** One video saved in the public Download folder. */
@Composable
fun LocalFileRow(file: LocalFile, historyStore: PlaybackHistoryStore, onPlay: () -> Unit, onDelete: () -> Unit) {
    // A saved file has no download controls; it can only be played or deleted.
    LibraryCard {
        FileInfo(file.name, file.size, historyStore)
        RowIcon(Icons.Default.PlayArrow, "Play", onPlay)
        RowIcon(Icons.Default.Delete, "Delete", onDelete)
    }
}

/**
 * A full-width card whose content runs in RowScope and is vertically centred, so callers can give
 * their text column weight(1f).
 */
@Composable
private fun LibraryCard(content: @Composable RowScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

// Name, playback progress (keyed by the name, as the player saves it) and size in decimal MB.
@Composable
private fun RowScope.FileInfo(name: String, bytes: Long, historyStore: PlaybackHistoryStore) {
    // weight(1f) pushes the row's icons to the right edge.
    Column(modifier = Modifier.weight(1f).padding(8.dp)) {
        Text(text = name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
        // Read during composition. The bar appears only for a value above 0, so a file never
        // played shows no bar. LinearProgressIndicator treats the value as a 0..1 fraction.
        val playback = historyStore.getProgress(name)
        if (playback > 0f) {
            LinearProgressIndicator(
                progress = { playback },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }
        // Integer division: 1_499_999_999 bytes shows "1499 MB", and any file under 1_000_000
        // bytes shows "0 MB".
        Text(text = "${bytes / 1_000_000} MB", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Every row button shares the primary tint and the circular focus border, and uses description as
 * its accessibility label.
 */
@Composable
private fun RowIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.tvFocusBorderCircle()) {
        Icon(icon, contentDescription = description, tint = MaterialTheme.colorScheme.primary)
    }
}
