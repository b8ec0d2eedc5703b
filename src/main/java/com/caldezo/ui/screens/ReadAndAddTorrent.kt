package com.caldezo.ui.screens

import android.content.Intent
import android.net.Uri

/**
 * Reads the bytes behind the content [uri] and hands them to
 * [RealDebridRepository.addTorrentAndStart]. Fails when the file can't be
 * read or is empty.
 */
suspend fun readAndAddTorrent(
    model: LibraryViewModel,
    uri: Uri,
): Result<String> {
    val resolver = model.appContext.contentResolver
    // Persisting can fail for URIs not offered as persistable; the failure is ignored and the read
    // still proceeds.
    runCatching {
        resolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    }
    val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        ?: return Result.failure(IllegalStateException("Could not read torrent file"))
    // Rejected here, before any repository call.
    if (bytes.isEmpty()) return Result.failure(IllegalStateException("Torrent file is empty"))
    return model.repository.addTorrentAndStart(bytes)
}
