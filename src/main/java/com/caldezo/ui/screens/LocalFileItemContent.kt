/*
 * Builds the row for the local file at a lazy-list index, with a remembered play action and a
 * delete callback that only stores the file in fileToDelete, where any reader of that state can
 * see it.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldezo.data.PlaybackHistoryStore

class LocalFileItemContent(
    private val items: List<LocalFile>,
    private val historyStore: PlaybackHistoryStore,
    private val onPlay: () -> Unit,
    private val fileToDelete: MutableState<LocalFile?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val file = items[index]
        LocalFileRow(
            file = file,
            historyStore = historyStore,
            onPlay = rememberPlayLocalFileAction(file, onPlay),
            onDelete = { fileToDelete.value = file },
        )
    }
}
