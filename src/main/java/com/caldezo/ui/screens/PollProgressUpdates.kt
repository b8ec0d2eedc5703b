/*
 * Turns a map of keys to DownloadManager ids into progress updates using one filtered query.
 * Cursor rows fill the result first, and the seen set then drives a second pass that marks each
 * unmatched id as failed. If the query throws, every key is reported as failed.
 */
package com.caldezo.ui.screens

/**
 * Batched DownloadManager poll: one query for every id in [snapshot]. Any id
 * missing from the response is reported with STATUS_FAILED.
 */
fun pollProgressUpdates(
    snapshot: Map<String, Long>,
    model: LibraryViewModel,
): Map<String, LibraryViewModel.ProgressUpdate> {
    // Only the ids are queried, and each row's key is found again below.
    val ids = snapshot.values.toLongArray()
    val query = android.app.DownloadManager.Query().setFilterById(*ids)
    val out = mutableMapOf<String, LibraryViewModel.ProgressUpdate>()
    val seen = mutableSetOf<Long>()
    // Exceptions from the query or cursor are swallowed, so the fallback pass still runs.
    runCatching {
        model.downloadManager.query(query)?.use { c ->
            val idIdx     = c.getColumnIndex(android.app.DownloadManager.COLUMN_ID)
            val statIdx   = c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)
            val totalIdx  = c.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val soFarIdx  = c.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            while (c.moveToNext()) {
                val downloadId = c.getLong(idIdx)
                seen.add(downloadId)
                // This lookup is linear. If two keys share an id, only the first key gets the row,
                // and the fallback pass skips the other key because its id was seen.
                snapshot.entries.firstOrNull { it.value == downloadId }?.key?.let { dkey ->
                    out[dkey] = LibraryViewModel.ProgressUpdate(
                        downloadId = downloadId,
                        status = c.getInt(statIdx),
                        total = c.getLong(totalIdx),
                        downloaded = c.getLong(soFarIdx),
                    )
                }
            }
        }
    }
    // Fall back to FAILED for any id we didn't see.
    snapshot.entries.forEach { (dkey, downloadId) ->
        if (downloadId !in seen) {
            out[dkey] = LibraryViewModel.ProgressUpdate(
                downloadId = downloadId,
                status = android.app.DownloadManager.STATUS_FAILED,
                total = 0, downloaded = 0,
            )
        }
    }
    return out
}
