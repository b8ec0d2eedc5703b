/*
 * Renders one torrent file entry of a lazy list as a card. The instance is passed as item content
 * and looks up its file by index. It derives the display title and download state from
 * LibraryViewModel and the saved playback position from PlaybackHistoryStore, then hands
 * everything to TorrentFileRow.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldezo.data.PlaybackHistoryStore
import com.caldezo.data.RealDebridRepository
import com.caldezo.data.TorrentFile
import com.caldezo.data.TorrentInfo

import kotlinx.coroutines.CoroutineScope

import kotlin.text.substringAfterLast

class FileItemContent(
    private val items: List<TorrentFile>,
    private val libraryViewModel: LibraryViewModel,
    private val historyStore: PlaybackHistoryStore,
    private val scope: CoroutineScope,
    private val repository: RealDebridRepository,
    private val torrent: TorrentInfo,
    private val onPlay: () -> Unit,
    private val snackbar: SnackbarHostState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val file = items[index]
        // Title is the text after the last slash, e.g. "show/s1/ep1.mkv" gives "ep1.mkv"; a path
        // without a slash is used whole. The same title keys the progress map, the downloaded
        // check and the history lookup.
        val title = file.path.substringAfterLast('/')
        val downloadProgress = libraryViewModel.downloadProgress[title]
        val downloaded = libraryViewModel.isDownloaded(title, file.bytes)
        // A missing entry means no download is running; only values 0 to 99 count as downloading,
        // so a value of 100 is not downloading.
        val isDownloading = downloadProgress != null && downloadProgress in 0..99
        // Progress -1 also counts as saved, alongside a file reported downloaded for this title
        // and byte size.
        val isSaved = downloaded || downloadProgress == -1
        val savedPosition = historyStore.getProgress(title)
        Card(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            TorrentFileRow(
                this,
                scope,
                repository,
                torrent,
                file,
                title,
                onPlay,
                isDownloading,
                isSaved,
                downloadProgress,
                libraryViewModel,
                snackbar,
                savedPosition
            )
        }
    }
}
