package com.caldezo.ui.screens

/**
 * Single-id DownloadManager query used by [LibraryViewModel.reconcileSingle].
 * Returns null when the cursor is missing or empty, or the query fails.
 */
fun queryProgressForId(
    id: Long,
    model: LibraryViewModel,
): LibraryViewModel.ProgressUpdate? {
    val query = android.app.DownloadManager.Query().setFilterById(id)
    // Any throw, including a failed column read, yields null instead of propagating.
    return runCatching {
        model.downloadManager.query(query)?.use { c ->
            if (c.moveToFirst()) {
                // downloadId comes from the argument, not the cursor, and only the first row is
                // read.
                LibraryViewModel.ProgressUpdate(
                    downloadId = id,
                    status = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)),
                    total = c.getLong(c.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                    downloaded = c.getLong(c.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                )
            } else null
        }
    }.getOrNull()
}
