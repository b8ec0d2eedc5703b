/*
 * Keeps the library's state in Compose snapshot state so the screens recompose when it changes.
 * That state covers the account lists fetched through the repository, the local videos listed from
 * the public Download folder, and downloads queued with the system DownloadManager. startDownload
 * queues a file and makes sure one polling loop runs; while any download is enqueued, the loop
 * reads DownloadManager once a second and turns each row into a percentage, a completion or a
 * cancel. reconcileSingle checks one download outside the loop and rescans the folder when it has
 * finished.
 */
package com.caldezo.ui.screens

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldezo.data.DownloadItem
import com.caldezo.data.RealDebridRepository
import com.caldezo.data.TorrentSummary
import com.caldezo.util.isVideoFilename
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The library's state: the account's lists, the videos saved in the public Download folder and
 * the downloads in flight. Every caller passes the file name as the download key.
 */
class LibraryViewModel(val repository: RealDebridRepository, val appContext: Context) : ViewModel() {

    /**
     * One DownloadManager row as the poll reads it: status is a DownloadManager STATUS_ constant,
     * and total and downloaded are byte counts.
     */
    data class ProgressUpdate(val downloadId: Long, val status: Int, val total: Long, val downloaded: Long)

    val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    // By file name: 0..99 while downloading, -1 once saved.
    val downloadProgress = mutableStateMapOf<String, Int>()

    // Key -> DownloadManager id of each download still running.
    private val enqueued = mutableMapOf<String, Long>()
    /**
     * A read-only type over enqueued. It is a plain map, not snapshot state, so changes to it
     * trigger no recomposition.
     */
    val enqueuedIds: Map<String, Long> get() = enqueued

    /**
     * These fields are written only inside this class: refresh sets the lists, loading flag and
     * error, and scanPublicFolder sets localFiles.
     */
    var downloads by mutableStateOf<List<DownloadItem>>(emptyList())
        private set
    var torrents by mutableStateOf<List<TorrentSummary>>(emptyList())
        private set
    var localFiles by mutableStateOf<List<LocalFile>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * The one polling job. startDownload launches a new job only when none is active.
     */
    private var polling: Job? = null

    /**
     * A getter, so each access asks Environment again.
     */
    private val publicDir: File
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * Both fetches run one after the other in one coroutine. error is cleared first, and if both
     * fetches fail it ends with the second failure's message. Each success replaces its list,
     * while a failure keeps the old list. refreshScanPublicFolder is called straight away, outside
     * the coroutine, so the folder work does not wait for the network.
     */
    fun refresh() {
        viewModelScope.launch {
            isLoading = true
            error = null
            repository.fetchDownloads().onSuccess { downloads = it }.onFailure { error = it.message }
            repository.fetchTorrents().onSuccess { torrents = it }.onFailure { error = it.message }
            isLoading = false
        }
        refreshScanPublicFolder(this)
    }

    /**
     * Delegates to the shared video file name test.
     */
    fun isVideoFile(name: String): Boolean = name.isVideoFilename()

    // A size of 0 or less matches on the name alone.
    fun isDownloaded(name: String, size: Long): Boolean =
        localFiles.any { it.name == name && (size <= 0 || it.size == size) }

    /**
     * Queues the file into the public Download folder under its own name, with a notification that
     * stays after completion. The key then maps to the new DownloadManager id, and progress starts
     * at 0 so the row shows "0%" at once.
     */
    fun startDownload(key: String, url: String, filename: String) {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(filename)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        enqueued[key] = downloadManager.enqueue(request)
        downloadProgress[key] = 0
        // != true covers both cases: no job yet (null) and a finished job.
        if (polling?.isActive != true) polling = viewModelScope.launch { pollWhileEnqueued() }
    }

    /**
     * The download is removed from the system queue only if the key was enqueued. The progress
     * entry goes either way, so the row falls back to its Download button.
     */
    fun cancelDownload(key: String) {
        enqueued.remove(key)?.let { downloadManager.remove(it) }
        downloadProgress.remove(key)
    }

    private suspend fun pollWhileEnqueued() {
        // The loop ends once enqueued is empty, and cancelDownload is one way keys leave it. It
        // runs in viewModelScope on the main thread, while the DownloadManager query runs on IO
        // against a copied snapshot of the map.
        while (enqueued.isNotEmpty()) {
            delay(1000)
            val snapshot = enqueued.toMap()
            val updates = withContext(Dispatchers.IO) { pollProgressUpdates(snapshot, this@LibraryViewModel) }
            updates.forEach { (key, u) ->
                // Skips a download cancelled while the query ran.
                if (enqueued[key] != u.downloadId) return@forEach
                // Example: 30_000_000 of 120_000_000 bytes gives 25. A count equal to the total
                // would give 100, but it is held at 99 so that only -1 means done. An unknown
                // total of 0 or less shows 0.
                when (u.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> reconcileCompletedDownload(this, u.downloadId, key)
                    DownloadManager.STATUS_FAILED -> cancelDownload(key)
                    else -> downloadProgress[key] =
                        if (u.total > 0) (u.downloaded * 100 / u.total).toInt().coerceIn(0, 99) else 0
                }
            }
        }
    }

    /**
     * Checks one DownloadManager id on demand. Any status other than success, including a null
     * row, leaves the state untouched. On success it marks filename as saved, drops the first key
     * that held this id from enqueued, and rescans the folder.
     */
    suspend fun reconcileSingle(id: Long, filename: String) {
        val update = withContext(Dispatchers.IO) { queryProgressForId(id, this@LibraryViewModel) }
        if (update?.status != DownloadManager.STATUS_SUCCESSFUL) return
        downloadProgress[filename] = -1
        enqueued.values.remove(id)
        scanPublicFolder()
    }

    /** Moves the old app-private folder's videos over, then lists the public folder's videos. */
    fun scanPublicFolder() {
        viewModelScope.launch {
            localFiles = withContext(Dispatchers.IO) {
                // mkdirs ensures the public folder exists before files are moved into it and
                // listed.
                val dir = publicDir.apply { mkdirs() }
                appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?.let { legacyMigrationCandidates(it, this@LibraryViewModel) }.orEmpty()
                    .forEach { old ->
                        val target = File(dir, old.name)
                        // renameTo returns false when it cannot move the file, for example across
                        // storage volumes. A copy that overwrites, followed by a delete, is tried
                        // then. A failed copy is swallowed and the old file stays where it was.
                        if (!old.renameTo(target)) runCatching { old.copyTo(target, overwrite = true); old.delete() }
                    }
                // listFiles gives null when the folder can't be listed, which becomes an empty
                // list. Only regular files with a video name are kept, sorted ignoring case, so
                // "b.mkv" comes after "A.mp4".
                dir.listFiles().orEmpty()
                    .filter { it.isFile && isVideoFile(it.name) }
                    .sortedBy { it.name.lowercase() }
                    .map { LocalFile(it.name, Uri.fromFile(it), it.length()) }
            }
        }
    }
}
