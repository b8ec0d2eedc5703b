/*
 * Builds the library home screen. A top bar adds a torrent file, refreshes or opens settings, and
 * one scrolling list has sections for account downloads, account torrents and saved files, all
 * read from LibraryViewModel. Deletes take three steps: a row sets one of the to-delete states,
 * ConfirmDelete shows a dialog while that state holds an item, and confirming runs the repository
 * call or the file delete and then refreshes. A torrent file picked in the document picker and one
 * passed in as incomingTorrentUri take the same add path. Back must be pressed twice within two
 * seconds to close the activity.
 */
package com.caldezo.ui.screens

import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldezo.data.DownloadItem
import com.caldezo.data.PlaybackHistoryStore
import com.caldezo.data.RealDebridRepository
import com.caldezo.data.TorrentSummary
import com.caldezo.ui.tvFocusBorder
import com.caldezo.ui.tvFocusBorderCircle

import java.io.File
import kotlinx.coroutines.launch

@Composable
fun LibraryScreen(
    repository: RealDebridRepository,
    historyStore: PlaybackHistoryStore,
    viewModel: LibraryViewModel,
    incomingTorrentUri: Uri?,
    onIncomingTorrentConsumed: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenTorrent: (String) -> Unit,
    onStartPlayback: () -> Unit,
) {
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val activity = LocalActivity.current
    // Each holder keeps the item awaiting confirmation, and null means no dialog. There are three
    // holders so each ConfirmDelete keeps its own item type.
    val downloadToDelete = remember { mutableStateOf<DownloadItem?>(null) }
    val torrentToDelete = remember { mutableStateOf<TorrentSummary?>(null) }
    val fileToDelete = remember { mutableStateOf<LocalFile?>(null) }
    // Uptime of the last Back press that showed the "press again" snackbar.
    val lastBack = remember { mutableStateOf<Long?>(null) }

    // Picked and incoming .torrent files take the same way; the snackbar runs in the screen's
    // scope so consuming the incoming URI (which restarts the effect below) doesn't cut it off.
    suspend fun addTorrent(uri: Uri) {
        // The result is a Result. fold maps success to fixed text and a failure to its message, or
        // to a fallback when the message is null.
        val result = readAndAddTorrent(viewModel, uri)
        scope.launch { snackbar.showSnackbar(result.fold({ "Torrent added" }, { it.message ?: "Could not add torrent" })) }
        // The lists are refreshed whether or not the add succeeded.
        viewModel.refresh()
    }

    // OpenDocument gives null when the user backs out of the picker; then nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { addTorrent(uri) }
    }

    // Keyed on the URI, so each new incoming file restarts the effect. Consumption is reported
    // only after the add has finished; if the caller then clears the URI, the effect restarts with
    // null and returns at once.
    LaunchedEffect(incomingTorrentUri) {
        val uri = incomingTorrentUri ?: return@LaunchedEffect
        addTorrent(uri)
        onIncomingTorrentConsumed()
    }

    // Example: presses at uptime 10_000 and 11_500 ms close the activity. A second press at 12_500
    // ms is 2_500 ms after the first, so it only restarts the window and shows the snackbar again.
    // Uptime does not jump when the wall clock is changed.
    BackHandler {
        val now = SystemClock.uptimeMillis()
        val last = lastBack.value
        if (last != null && now - last < 2000) {
            // With no activity in the composition, nothing happens.
            activity?.finish()
        } else {
            lastBack.value = now
            scope.launch { showPressBackAgainSnackbar(snackbar) }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("AbahPlayer", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(
                        onClick = { picker.launch(arrayOf("application/x-bittorrent", "application/octet-stream")) },
                        modifier = Modifier.tvFocusBorderCircle(),
                    ) {
                        Icon(Icons.Default.Add, "Add torrent")
                    }
                    IconButton(onClick = { viewModel.refresh() }, modifier = Modifier.tvFocusBorderCircle()) {
                        Icon(Icons.Default.Refresh, "Refresh")
                    }
                    IconButton(onClick = onOpenSettings, modifier = Modifier.tvFocusBorderCircle()) {
                        Icon(Icons.Default.Settings, "Settings")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The bar and the error sit above the list. error holds the message of a failed fetch
            // from the last refresh.
            if (viewModel.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            viewModel.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            val downloads = viewModel.downloads
            val torrents = viewModel.torrents
            val files = viewModel.localFiles
            // The row content objects are rebuilt from the current lists on each composition. They
            // get the screen's scope, snackbar and to-delete holder, the same objects the screen's
            // ConfirmDelete and snackbar use.
            val downloadContent = DownloadItemContent(
                downloads, viewModel, historyStore, scope, onStartPlayback, repository, snackbar, downloadToDelete,
            )
            val torrentContent = TorrentItemContent(torrents, onOpenTorrent, torrentToDelete)
            val fileContent = LocalFileItemContent(files, historyStore, onStartPlayback, fileToDelete)
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keys carry a prefix: download ids, torrent ids and file names share one key space.
                // The item classes are called, not passed: the Compose compiler gives a class
                // implementing a composable function type no working Function4 bridge.
                section("Downloads", downloads.isEmpty(), "No downloads")
                // Example: a download with id "ABC" is keyed "download:ABC", while a torrent with
                // that id is keyed "torrent:ABC".
                items(
                    downloads.size,
                    key = DownloadItemsKey({ _, d -> "download:" + (d as DownloadItem).id }, downloads),
                    contentType = DownloadItemsContentType(downloads),
                ) { downloadContent(this, it) }
                section("Torrents", torrents.isEmpty(), "No torrents")
                items(
                    torrents.size,
                    key = TorrentItemsKey({ _, t -> "torrent:" + (t as TorrentSummary).id }, torrents),
                    contentType = TorrentItemsContentType(torrents),
                ) { torrentContent(this, it) }
                // File names are unique within the one folder listing, so they work as keys here.
                section("Saved files", files.isEmpty(), "No saved files")
                items(
                    files.size,
                    key = LocalFileItemsKey({ _, f -> "file:" + (f as LocalFile).name }, files),
                    contentType = LocalFileItemsContentType(files),
                ) { fileContent(this, it) }
            }
        }
    }

    // Runs in the screen scope, so the delete keeps going after the dialog closes. Only a success
    // refreshes the lists; a failure keeps them as they are and shows the message.
    ConfirmDelete(downloadToDelete, "Delete download?", { it.filename }) { item ->
        scope.launch {
            repository.deleteDownload(item.id)
                .onSuccess { viewModel.refresh() }
                .onFailure { snackbar.showSnackbar(it.message ?: "Delete failed") }
        }
    }
    ConfirmDelete(torrentToDelete, "Delete torrent?", { it.filename }) { item ->
        scope.launch {
            repository.deleteTorrent(item.id)
                .onSuccess { viewModel.refresh() }
                .onFailure { snackbar.showSnackbar(it.message ?: "Delete failed") }
        }
    }
    // Local deletes skip the repository. uri.path is the file's absolute path, because
    // LibraryViewModel builds every LocalFile URI with Uri.fromFile. The rescan then rebuilds the
    // saved files list from what the folder still holds.
    ConfirmDelete(fileToDelete, "Delete file?", { it.name }) { file ->
        File(file.uri.path!!).delete()
        // Drops a finished download's "saved" mark along with the file.
        viewModel.downloadProgress.remove(file.name)
        viewModel.scanPublicFolder()
    }
}

/**
 * Adds a header item and, only when the section is empty, a placeholder item. Neither item has a
 * key, unlike the rows.
 */
private fun LazyListScope.section(title: String, empty: Boolean, emptyText: String) {
    item {
        Text(
            title,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
    if (empty) {
        item {
            Text(
                emptyText,
                color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    }
}

// Shows a confirmation while [target] holds an item; either button clears it.
@Composable
private fun <T : Any> ConfirmDelete(
    target: MutableState<T?>,
    title: String,
    name: (T) -> String,
    onConfirm: (T) -> Unit,
) {
    // Returns without drawing when nothing is pending, so the dialog exists only while target
    // holds an item.
    val item = target.value ?: return
    // Confirm clears target before running onConfirm, so the dialog is gone even while the delete
    // is still running. Dismissing the dialog or pressing Cancel only clears target.
    AlertDialog(
        onDismissRequest = { target.value = null },
        title = { Text(title) },
        text = { Text(name(item)) },
        confirmButton = {
            TextButton(
                onClick = {
                    target.value = null
                    onConfirm(item)
                },
                modifier = Modifier.tvFocusBorder(),
            ) { Text("Delete") }
        },
        dismissButton = {
            TextButton(onClick = { target.value = null }, modifier = Modifier.tvFocusBorder()) { Text("Cancel") }
        },
    )
}
