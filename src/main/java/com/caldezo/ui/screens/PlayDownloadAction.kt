/*
 * Builds a remembered click handler that resolves a playable URL for a download item, stores it
 * with the filename in the shared PlayQueue, and only then calls onPlay; any failure ends in a
 * snackbar instead of playback.
 */
package com.caldezo.ui.screens

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.caldezo.data.DownloadItem
import com.caldezo.data.RealDebridRepository
import com.caldezo.playback.PlayQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Plays the direct download URL if present, otherwise unrestricts the link first.
@Composable
internal fun rememberPlayDownloadAction(
    item: DownloadItem,
    onPlay: () -> Unit,
    repository: RealDebridRepository,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
): () -> Unit = remember(item, onPlay, repository, snackbar, scope) {
    {
        // The work runs in the given scope because unrestricting and showing snackbars both
        // suspend, and each early return leaves PlayQueue untouched.
        scope.launch {
            val download = item.download
            val link = item.link
            if (download != null) {
                PlayQueue.title = item.filename
                PlayQueue.uri = Uri.parse(download)
                onPlay()
                return@launch
            }
            if (link == null) {
                snackbar.showSnackbar("No link for this file")
                return@launch
            }
            val result = repository.unrestrictLink(link)
            val error = result.exceptionOrNull()
            if (error != null) {
                snackbar.showSnackbar(error.message ?: "Unrestrict failed")
                return@launch
            }
            val response = result.getOrThrow()
            // A blank download field falls back to the response's link; for example, download ""
            // with link set picks the link.
            val url = response.download?.takeIf { it.isNotBlank() } ?: response.link
            if (url.isNullOrBlank()) {
                snackbar.showSnackbar("No playable URL")
                return@launch
            }
            // PlayQueue is filled before onPlay is called, in the same order as the
            // direct-download branch.
            PlayQueue.title = item.filename
            PlayQueue.uri = Uri.parse(url)
            onPlay()
        }
    }
}
