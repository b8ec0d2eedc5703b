/*
 * Builds a remembered click handler that cancels a download through the view model, keyed by its
 * filename, and then announces the cancellation.
 */
package com.caldezo.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.caldezo.data.DownloadItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun rememberCancelDownloadAction(viewModel: LibraryViewModel, item: DownloadItem, snackbar: SnackbarHostState, scope: CoroutineScope): () -> Unit =
    remember(viewModel, item, snackbar, scope) {
        {
            viewModel.cancelDownload(item.filename)
            // Showing a snackbar suspends, so it is launched in the caller's scope.
            scope.launch { showDownloadCancelledSnackbar(snackbar) }
        }
    }
