/*
 * Remembers a click handler that writes the download into the given deletion state, replacing any
 * earlier choice.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldezo.data.DownloadItem

@Composable
internal fun rememberSelectDownloadForDeletionAction(item: DownloadItem, downloadToDelete: MutableState<DownloadItem?>): () -> Unit =
    remember(item, downloadToDelete) { { downloadToDelete.value = item } }
