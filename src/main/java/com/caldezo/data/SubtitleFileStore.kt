/*
 * Copies subtitle data into shared storage and returns a Uri for it, or null when every target
 * fails. Both public persist methods pass a stream-writing lambda to persist. On API 29+ it tries
 * a MediaStore insert under the Download path, then under Movies, then app-private filesDir; older
 * APIs go straight to filesDir. MediaStore rows are inserted as pending, written, then marked not
 * pending, and are deleted if the write fails. migrateLegacy sends files from the filesDir folder
 * through the same route and points history entries at the new Uri.
 */
package com.caldezo.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class SubtitleFileStore(context: Context) {

    private val appContext = context.applicationContext

    fun persistFromFile(source: File, displayName: String = source.name): Uri? {
        // The lambda may run once per target, up to three times, and it opens a fresh input stream
        // on each run.
        val result = persist(displayName) { out ->
            source.inputStream().use { input -> input.copyTo(out) }
        }
        Log.d("SubtitleFileStore", "persistFromFile: name=$displayName -> uri=$result")
        return result
    }

    fun persistFromUri(sourceUri: Uri, displayName: String): Uri? {
        // A null from openInputStream becomes an IllegalStateException inside the write. Each
        // target catches it, so an unreadable source ends as null after every target has been
        // tried.
        val result = persist(displayName) { out ->
            appContext.contentResolver.openInputStream(sourceUri)?.use { input ->
                input.copyTo(out)
            } ?: error("Unable to open $sourceUri for read")
        }
        Log.d("SubtitleFileStore", "persistFromUri: src=$sourceUri name=$displayName -> uri=$result")
        return result
    }

    private inline fun persist(
        displayName: String,
        write: (OutputStream) -> Unit,
    ): Uri? {
        // MediaStore relative paths need API 29+; older versions only use filesDir.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null from both MediaStore targets falls through to filesDir.
            persistViaMediaStore(displayName, write) ?: persistToFilesDir(displayName, write)
        } else {
            persistToFilesDir(displayName, write)
        }
    }

    private inline fun persistViaMediaStore(
        displayName: String,
        write: (OutputStream) -> Unit,
    ): Uri? {
        // Primary: Download/AbahPlayer/Subtitles
        val primaryUri = tryInsertAndWrite(
            collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            relPath = REL_PATH_DOWNLOAD,
            displayName = displayName,
            write = write,
        )
        if (primaryUri != null) return primaryUri
        // Fallback: Movies/AbahPlayer/Subtitles
        val fallbackUri = tryInsertAndWrite(
            collection = @Suppress("DEPRECATION") MediaStore.Files.getContentUri(VOLUME_EXTERNAL),
            relPath = REL_PATH_MOVIES,
            displayName = displayName,
            write = write,
        )
        if (fallbackUri != null) return fallbackUri
        return null // caller will try filesDir fallback
    }

    private inline fun tryInsertAndWrite(
        collection: Uri,
        relPath: String,
        displayName: String,
        write: (OutputStream) -> Unit,
    ): Uri? {
        val resolver = appContext.contentResolver
        val safeName = sanitizeName(displayName)

        // An exception here, such as a relative path the collection rejects, is logged and treated
        // like a null insert, so the next target is tried.
        val uri: Uri? = try {
            resolver.insert(
                collection,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeForName(safeName))
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            )
        } catch (e: Exception) {
            Log.w("SubtitleFileStore", "MediaStore insert rejected at $relPath via $collection: ${e.message}")
            null
        }

        // No row was created, so there is nothing to clean up.
        if (uri == null) return null

        try {
            val out = resolver.openOutputStream(uri) ?: error("openOutputStream returned null for $uri")
            // use closes the stream before IS_PENDING is cleared, so other apps only see the file
            // once it is complete.
            out.use { write(it) }
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null
            )
            Log.d("SubtitleFileStore", "Wrote $safeName to $uri ($relPath)")
            return uri
        } catch (e: Exception) {
            Log.e("SubtitleFileStore", "Failed to write or finalize $uri", e)
            // Deleting the pending row removes the partial entry. runCatching makes sure a failed
            // delete still ends in a null return.
            runCatching { resolver.delete(uri, null, null) }
        }
        return null
    }

    private inline fun persistToFilesDir(
        displayName: String,
        write: (OutputStream) -> Unit,
    ): Uri? {
        return try {
            // The mkdirs result is ignored. If the folder can't be created, FileOutputStream
            // throws and the outer catch returns null.
            val dir = File(appContext.filesDir, LEGACY_DIR).apply { mkdirs() }
            val finalFile = File(dir, sanitizeName(displayName))
            // The nanoTime suffix gives two writes of the same name different temp files.
            val tmpFile = File(dir, ".tmp-${finalFile.name}-${System.nanoTime()}")
            // A failed write removes the partial temp file, so a later migration can't pick it up.
            try {
                FileOutputStream(tmpFile).use { out -> write(out) }
            } catch (e: Exception) {
                tmpFile.delete()
                throw e
            }
            // The existing target is removed first so the rename can succeed. If the rename still
            // fails, the temp file is copied over the target and then deleted.
            if (finalFile.exists()) finalFile.delete()
            if (!tmpFile.renameTo(finalFile)) {
                tmpFile.copyTo(finalFile, overwrite = true)
                tmpFile.delete()
            }
            Uri.fromFile(finalFile)
        } catch (e: Exception) {
            Log.e("SubtitleFileStore", "filesDir fallback failed for $displayName", e)
            null
        }
    }

    /**
     * Migration: move any legacy app-internal subtitle files into the
     * MediaStore-backed directory and rewrite PlaybackHistoryStore entries to
     * point at the new URI. Safe to call multiple times — no-op once clean.
     *
     * Returns the number of files migrated.
     */
    fun migrateLegacy(historyStore: PlaybackHistoryStore): Int {
        // Before API 29 every save already lands in filesDir, so there is nowhere else to move
        // files.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0 // nothing to migrate on API <29
        val legacyDir = File(appContext.filesDir, LEGACY_DIR)
        val legacyFiles = legacyDir.listFiles()?.filter { it.isFile } ?: return 0
        if (legacyFiles.isEmpty()) return 0

        // Build an inverse map from legacy file path → video paths so we know
        // which PlaybackHistoryStore entries to update when the file moves.
        val legacyToVideos = mutableMapOf<String, MutableList<String>>()
        historyStore.getAllExternalSubtitles().forEach { (videoPath, subtitleUri) ->
            val legacyFileUri = subtitleUri.takeIf { it.startsWith("file://") }
            val filePath = legacyFileUri?.let { Uri.parse(it).path } ?: return@forEach
            if (filePath.startsWith(legacyDir.absolutePath)) {
                legacyToVideos.getOrPut(filePath) { mutableListOf() }.add(videoPath)
            }
        }

        var migrated = 0
        // If persistFromFile returns null, the legacy file and its history entries are left
        // untouched.
        legacyFiles.forEach { legacy ->
            val newUri = persistFromFile(legacy, legacy.name) ?: return@forEach
            // Guard against data loss: if persistFromFile wrote back into filesDir
            // (the fallback path), newUri.path points at the same file we're about
            // to delete. Refuse to delete when the legacy file IS the new file.
            val newPath = if (newUri.scheme == "file") newUri.path else null
            if (newPath != null && newPath.startsWith(legacyDir.absolutePath)) {
                Log.w("SubtitleFileStore", "Migration kept ${legacy.name} in legacy dir; skipping source delete.")
                // History is still rewritten to newUri here, but the file is kept and not counted
                // as migrated.
                legacyToVideos[legacy.absolutePath].orEmpty().forEach { videoPath ->
                    historyStore.saveExternalSubtitle(videoPath, newUri.toString())
                }
                return@forEach
            }
            legacyToVideos[legacy.absolutePath].orEmpty().forEach { videoPath ->
                historyStore.saveExternalSubtitle(videoPath, newUri.toString())
            }
            // The delete result is not checked, so a file is counted even if it stays on disk.
            legacy.delete()
            migrated++
        }
        return migrated
    }

    /**
     * Every character other than an ASCII letter, digit, underscore, dot or hyphen becomes an
     * underscore, so "my sub (1).srt" becomes "my_sub__1_.srt".
     */
    private fun sanitizeName(name: String): String =
        name.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    private fun mimeTypeForName(name: String): String {
        // The extension is the text after the last dot, lowercased, so "Film.SRT" gives "srt" and
        // maps to application/x-subrip. A name with no dot gives "" and falls to octet-stream.
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "srt" -> "application/x-subrip"
            "ass" -> "text/x-ssa"
            "ssa" -> "text/x-ssa"
            "vtt" -> "text/vtt"
            else -> "application/octet-stream"
        }
    }

    companion object {
        // Primary save location: Download/AbahPlayer/Subtitles
        const val REL_PATH_DOWNLOAD = "Download/AbahPlayer/Subtitles"
        // Fallback save location: Movies/AbahPlayer/Subtitles
        const val REL_PATH_MOVIES = "Movies/AbahPlayer/Subtitles"
        // Legacy alias for the primary path
        @Deprecated("Use REL_PATH_DOWNLOAD", ReplaceWith("REL_PATH_DOWNLOAD"))
        const val REL_PATH = REL_PATH_DOWNLOAD
        /**
         * This folder is both the final fallback target and the source that migrateLegacy scans.
         */
        private const val LEGACY_DIR = "subtitles"
        /**
         * This volume name is passed to getContentUri to build the Movies fallback collection.
         */
        private const val VOLUME_EXTERNAL = "external"
    }
}
