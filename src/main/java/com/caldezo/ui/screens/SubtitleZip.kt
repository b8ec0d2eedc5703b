/*
 * Turns a chosen SubSource subtitle into a stored subtitle file in two steps. stageSubtitleZip
 * downloads the archive into the cache and lists the subtitle entries it holds, and
 * extractAndPersist copies one chosen entry out and hands it to the file store under the video's
 * name. The archive is named after the subtitle id and travels between the two calls in a
 * PendingZipPick, so extraction must follow a successful staging. parseEpisodeNumbers tries its
 * patterns in order: "Show.S01E02" gives (1, 2) from the first and "1x02" from the second.
 * "1920x1080" matches neither, because the lookarounds reject digits next to the match.
 */
package com.caldezo.ui.screens

import android.content.Context
import android.net.Uri

import com.caldezo.data.SubSourceRepository
import com.caldezo.data.SubSourceSubtitle
import com.caldezo.data.SubtitleFileStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.util.zip.ZipFile

/**
 * Compared against the lowercased text after an entry's last dot, so "Movie.SRT" counts.
 */
private val SUBTITLE_EXTENSIONS = setOf("srt", "ass", "ssa", "vtt")

// S01E02, s1.e2, S01 E02 / 1x02
private val EPISODE_PATTERNS = listOf(
    Regex("""s(\d{1,2})[ ._-]?e(\d{1,3})""", RegexOption.IGNORE_CASE),
    Regex("""(?<!\d)(\d{1,2})x(\d{2,3})(?!\d)""", RegexOption.IGNORE_CASE),
)

/** Season and episode a name carries, or null. */
fun parseEpisodeNumbers(name: String): Pair<Int, Int>? =
    EPISODE_PATTERNS.firstNotNullOfOrNull { it.find(name) }
        ?.let { it.groupValues[1].toInt() to it.groupValues[2].toInt() }

/**
 * Downloads the subtitle's archive to the cache and lists its subtitle entries; null when the
 * download fails, the body is not a ZIP or it holds no subtitle.
 */
suspend fun stageSubtitleZip(
    context: Context,
    repository: SubSourceRepository,
    sub: SubSourceSubtitle,
): PendingZipPick? {
    // A failed download returns null before any file is created.
    val body = repository.downloadSubtitle(sub.subtitleId).getOrNull() ?: return null
    return withContext(Dispatchers.IO) {
        // There is one cache path per subtitle id, so staging the same subtitle again overwrites
        // the earlier archive.
        val file = File(context.cacheDir, "subsource_${sub.subtitleId}.zip")
        // runCatching covers both the copy and opening the ZIP, so a body that is not an archive
        // yields null entries instead of throwing.
        val entries = runCatching {
            body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            ZipFile(file).use { zip ->
                zip.entries().asSequence()
                    .filter { !it.isDirectory && it.name.substringAfterLast('.').lowercase() in SUBTITLE_EXTENSIONS }
                    .map { it.name }
                    .toList()
            }
        }.getOrNull()
        // Null and empty are handled alike: the cached file is removed so no unusable archive
        // stays behind.
        if (entries.isNullOrEmpty()) {
            file.delete()
            null
        } else {
            // The archive stays in the cache because extractAndPersist reopens it through the
            // pick.
            PendingZipPick(file, entries, sub.subtitleId)
        }
    }
}

/**
 * Extracts one archive entry and stores it under the video's name with the entry's extension.
 * Returns the stored URI and the entry's file name; throws when storing fails.
 */
suspend fun extractAndPersist(
    context: Context,
    store: SubtitleFileStore,
    pick: PendingZipPick,
    entry: String,
    title: String,
): Pair<Uri, String> = withContext(Dispatchers.IO) {
    // Example: entry "Subs/Eng.SRT" with title "Ocean.Trip.2024.1080p.mkv" gives ext "srt". It is
    // stored as "Ocean.Trip.2024.1080p.srt" and returns "Eng.SRT" as the entry name. A title
    // without a dot is used whole before the extension.
    val ext = entry.substringAfterLast('.').lowercase()
    val temp = File(context.cacheDir, "subsource_${pick.subtitleId}.$ext")
    try {
        ZipFile(pick.zipFile).use { zip ->
            zip.getInputStream(zip.getEntry(entry)).use { input -> temp.outputStream().use { input.copyTo(it) } }
        }
        val uri = store.persistFromFile(temp, "${title.substringBeforeLast('.')}.$ext")
            ?: error("Could not store subtitle")
        uri to entry.substringAfterLast('/')
    } finally {
        // The temp copy is removed whether storing succeeded or threw, so only the stored file
        // remains.
        temp.delete()
    }
}
