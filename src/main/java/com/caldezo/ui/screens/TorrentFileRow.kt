/*
 * Renders one file of a torrent as a row: a clickable text column that streams the file, next to a
 * download button. Both streaming and downloading first ask the repository to resolve a link for
 * the torrent and file inside the caller's coroutine scope, and any failure is reported through
 * the snackbar. A successful stream writes the title and URI into the shared PlayQueue before the
 * onPlay callback runs, so whatever onPlay opens reads them from there. Download state arrives as
 * parameters and is only handed on to the button.
 */
package com.caldezo.ui.screens

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldezo.data.RealDebridRepository
import com.caldezo.data.TorrentFile
import com.caldezo.data.TorrentInfo
import com.caldezo.playback.PlayQueue
import com.caldezo.ui.tvFocusBorder

import kotlinx.coroutines.launch

/**
 * One row per torrent file. Tapping the text area plays the file, and the trailing button
 * downloads it, or plays the saved copy once downloaded.
 */
@Composable
fun TorrentFileRow(
    cardScope: ColumnScope,
    scope: kotlinx.coroutines.CoroutineScope,
    repository: RealDebridRepository,
    torrent: TorrentInfo,
    file: TorrentFile,
    filename: String,
    onPlay: () -> Unit,
    inFlight: Boolean,
    finished: Boolean,
    dlProgress: Int?,
    libraryViewModel: LibraryViewModel,
    snackbar: SnackbarHostState,
    playbackProgress: Float
) {
    Row(modifier = Modifier.padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text column take all the width the trailing button leaves, so the
        // whole text area is the tap target.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable {
                    // The work runs in a coroutine because showSnackbar is a suspending call; each
                    // tap launches its own resolution, so repeated taps resolve repeatedly.
                    scope.launch {
                        val result = repository.resolvePlayableLink(torrent, file)
                        result.onSuccess { video ->
                            PlayQueue.title = filename
                            // Both PlayQueue fields are set before onPlay() so the screen it opens
                            // finds them already filled.
                            PlayQueue.uri = Uri.parse(video)
                            onPlay()
                        }.onFailure { error ->
                            snackbar.showSnackbar(error.message ?: "Could not resolve playable link")
                        }
                    }
                }
                .tvFocusBorder()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = filename, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            // The bar appears only for a positive fraction, so a file never played (0f) shows no
            // bar.
            if (playbackProgress > 0f) {
                LinearProgressIndicator(
                    progress = { playbackProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }
            // Integer division by decimal megabytes truncates: 1,499,999 bytes shows "1 MB", and
            // any file under 1,000,000 bytes shows "0 MB".
            Text(text = "${file.bytes / 1_000_000} MB", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        }
        // The saved copy from the library's scan, played through PlayQueue once downloaded.
        val saved = libraryViewModel.localFiles.firstOrNull { it.name == filename }
        // When no library file matches the filename, the button's play action is an empty lambda,
        // so tapping play does nothing.
        TorrentDownloadButton(
            downloading = inFlight,
            downloaded = finished,
            progress = dlProgress,
            onDownload = {
                scope.launch {
                    // The filename serves as the download key, so progress and the saved copy are
                    // found by that same name.
                    repository.resolvePlayableLink(torrent, file)
                        .onSuccess { direct -> libraryViewModel.startDownload(filename, direct, filename) }
                        .onFailure { snackbar.showSnackbar(it.message ?: "Could not resolve download link") }
                }
            },
            onPlay = if (saved != null) rememberPlayLocalFileAction(saved, onPlay) else ({}),
        )
    }
}
