/*
 * Supplies the row for each index of a lazy list of downloads: it reads the item there, gets its
 * progress and downloaded state from the view model, and wires the row's callbacks, where delete
 * only records the item in shared state.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldezo.data.DownloadItem
import com.caldezo.data.PlaybackHistoryStore
import com.caldezo.data.RealDebridRepository
import kotlinx.coroutines.CoroutineScope

class DownloadItemContent(
    private val items: List<DownloadItem>,
    private val viewModel: LibraryViewModel,
    private val historyStore: PlaybackHistoryStore,
    private val scope: CoroutineScope,
    private val onPlay: () -> Unit,
    private val repository: RealDebridRepository,
    private val snackbar: SnackbarHostState,
    private val downloadToDelete: MutableState<DownloadItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val download = items[index]
        // Progress is looked up by filename alone, so downloads that share a filename share one
        // progress entry; isDownloaded also gets the file size.
        val progress = viewModel.downloadProgress[download.filename]
        val isDownloaded = viewModel.isDownloaded(download.filename, download.filesize)
        // this.scope is the constructor's CoroutineScope, because the invoke parameter also named
        // scope is the LazyItemScope and would otherwise shadow it.
        DownloadItemRow(
            download = download,
            progress = progress,
            isDownloaded = isDownloaded,
            historyStore = historyStore,
            onPlay = rememberPlayDownloadAction(download, onPlay, repository, snackbar, this.scope),
            onDownload = rememberStartDownloadAction(viewModel, download),
            onRemove = rememberCancelDownloadAction(viewModel, download, snackbar, this.scope),
            onDelete = { downloadToDelete.value = download },
        )
    }
}
