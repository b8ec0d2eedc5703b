package com.caldezo.ui.screens

import android.net.Uri
import com.caldezo.data.SubtitleFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the picked subtitle into app storage off the main thread, then applies the stored copy.
internal suspend fun applyPickedSubtitle(
    subController: SubtitleController,
    fileName: String,
    subtitleFileStore: SubtitleFileStore,
    pickedUri: Uri,
    title: String?,
) {
    // If persisting yields null, return without applying any subtitle.
    val stored = withContext(Dispatchers.IO) {
        // A null title is rendered by the string template as "null", so the stored name starts
        // with "null_".
        subtitleFileStore.persistFromUri(pickedUri, "${title}_${fileName}")
    } ?: return
    subController.applySubtitle(stored, fileName)
}
