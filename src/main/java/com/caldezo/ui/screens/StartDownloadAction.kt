/*
 * Remembers a click handler that starts a download through the view model, preferring the direct
 * download URL over the link.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.caldezo.data.DownloadItem

@Composable
internal fun rememberStartDownloadAction(viewModel: LibraryViewModel, item: DownloadItem): () -> Unit =
    remember(viewModel, item) {
        {
            val url = item.download ?: item.link
            // If the item has neither URL, the click does nothing.
            if (url != null) {
                viewModel.startDownload(item.filename, url, item.filename)
            }
        }
    }
