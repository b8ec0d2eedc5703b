/*
 * Extracts the chosen zip entry into a stored subtitle and applies it, showing any exception's
 * message instead.
 */
package com.caldezo.ui.screens

import android.content.Context
import com.caldezo.data.SubtitleFileStore

internal suspend fun applyExtractedSubtitle(
    context: Context,
    store: SubtitleFileStore,
    pick: PendingZipPick,
    entry: String,
    title: String,
    controller: SubtitleController,
) {
    try {
        val (uri, label) = extractAndPersist(context, store, pick, entry, title)
        controller.applySubtitle(uri, label)
    } catch (e: Exception) {
        controller.showMessage("Error: ${e.message}")
    } finally {
        // Runs on success or failure, so the temporary zip and pending pick are always cleared.
        pick.zipFile.delete()
        controller.pendingZip = null
    }
}
