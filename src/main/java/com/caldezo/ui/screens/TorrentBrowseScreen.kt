/*
 * Shows one Real-Debrid torrent as a browsable folder tree, or its file-selection or download
 * state until it is ready. Torrent info is fetched through refreshTorrentInfo, both on entry and
 * from the Refresh action. It flows back through setter lambdas into the screen's info and
 * loadError state, and those two values pick one of five views in a fixed order. Browsing is
 * driven by one path string, whose state object is shared with the folder rows, while file rows
 * get the repository, history store, view model and snackbar host. torrentBrowseDownload asks the
 * repository to select the torrent's files and then triggers another fetch, and
 * TorrentDownloadButton is a standalone three-state icon button.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldezo.data.PlaybackHistoryStore
import com.caldezo.data.RealDebridRepository
import com.caldezo.data.TorrentInfo
import com.caldezo.ui.tvFocusBorder
import com.caldezo.ui.tvFocusBorderCircle
import com.caldezo.util.parentPrefix
import com.caldezo.util.torrentDirsAndFiles

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TorrentBrowseScreen(
    torrentId: String,
    repository: RealDebridRepository,
    historyStore: PlaybackHistoryStore,
    libraryViewModel: LibraryViewModel,
    onBack: () -> Unit,
    onPlay: () -> Unit,
) {
    // info and loadError are remembered without a key, so they last as long as this composable
    // stays in composition; only the path state below is reset when torrentId changes.
    var info by remember { mutableStateOf<TorrentInfo?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Current folder path being browsed ("" = root).
    val currentPathState = remember(torrentId) { mutableStateOf("") }
    var currentPath by currentPathState
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope is tied to the screen's composition and runs the user-triggered work: Refresh,
    // Download all and the file rows.
    val scope = rememberCoroutineScope()

    // This runs again whenever torrentId changes. The fetch is launched in the effect's own scope,
    // so a new torrentId cancels the previous id's fetch before it can overwrite info.
    LaunchedEffect(torrentId) {
        refreshTorrentInfo(this, repository, torrentId, { loadError = it }) { info = it }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            info?.filename ?: "Torrent",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // At the root the path is blank and no subtitle is drawn; a path p is
                        // shown as "/" followed by p.
                        if (currentPath.isNotBlank()) {
                            Text(
                                "/" + currentPath,
                                color = MaterialTheme.colorScheme.secondary,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (currentPath.isBlank()) {
                                // The screen is left only from the root; in a subfolder each press
                                // moves up one level through parentPrefix instead.
                                onBack()
                            } else {
                                currentPath = parentPrefix(currentPath)
                            }
                        },
                        modifier = Modifier.tvFocusBorderCircle(),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            refreshTorrentInfo(scope, repository, torrentId, { loadError = it }) { info = it }
                        },
                        modifier = Modifier.tvFocusBorderCircle(),
                    ) {
                        Icon(Icons.Default.Refresh, "Refresh")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Branch order matters. An error hides everything else, even when an earlier info is
            // still held. The spinner shows only until the first successful fetch, and after that
            // the status chooses between the selection prompt, the progress view and the file
            // browser.
            when {
                loadError != null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(loadError ?: "", color = MaterialTheme.colorScheme.error)
                    }
                }

                info == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }

                // info is non-null here and in the later branches because the branch above catches
                // null.
                info!!.status == "waiting_files_selection" -> {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Text(
                            "This torrent is waiting for file selection.",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Button(
                            onClick = {
                                scope.launch {
                                    // This call is made inside launch because
                                    // torrentBrowseDownload suspends, for example while a failure
                                    // snackbar is on screen.
                                    torrentBrowseDownload(
                                        repository = repository,
                                        torrentId = torrentId,
                                        snackbarHostState = snackbarHostState,
                                        scope = scope,
                                        setLoadError = { loadError = it },
                                        setInfo = { info = it },
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth().tvFocusBorder(),
                        ) {
                            Text("Download all files")
                        }
                    }
                }

                // Any status other than "waiting_files_selection" and "downloaded" lands here and
                // is shown as it is.
                info!!.status != "downloaded" -> {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "Status: ${info!!.status}",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )

                        // progress is read as a percentage, so 42.7 prints as "Progress: 42%"
                        // because toInt truncates, and it fills the bar to 0.427.
                        if (info!!.progress != null) {
                            Text(
                                "Progress: ${info!!.progress!!.toInt()}%",
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            LinearProgressIndicator(
                                progress = { info!!.progress!!.toFloat() / 100f },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                            )
                        }

                        Text(
                            "Please wait until the torrent is fully downloaded.",
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                else -> {
                    // Splits the flat file list into the folders and files directly under
                    // currentPath. A null file list is treated as empty, which gives an empty
                    // list.
                    val (folders, files) = torrentDirsAndFiles(info!!.files.orEmpty(), currentPath)

                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Folder strings and file ids serve as item keys in the same LazyColumn,
                        // so they must be unique across the whole column or LazyColumn throws.
                        items(folders.size, key = { folders[it] }) { PrefixItemContent(folders, currentPathState)(this, it) }

                        items(files.size, key = { files[it].id }) {
                            // Each row factory returns something that is invoked at once with this
                            // item scope and the index.
                            FileItemContent(files, libraryViewModel, historyStore, scope, repository, info!!, onPlay, snackbarHostState)(this, it)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The state is chosen by checking downloaded first, then downloading. A finished item shows a
 * check and plays on click. An active download shows a cancel icon, but the button is disabled
 * because enabled is !downloading. Otherwise a download icon calls onDownload.
 */
@Composable
internal fun TorrentDownloadButton(
    downloaded: Boolean,
    downloading: Boolean,
    progress: Int?,
    onDownload: () -> Unit,
    onPlay: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = {
                when {
                    downloaded -> onPlay()
                    !downloading -> onDownload()
                    else -> { /* in progress */ }
                }
            },
            enabled = !downloading,
            modifier = Modifier.tvFocusBorderCircle(),
        ) {
            when {
                downloaded ->
                    Icon(
                        Icons.Default.Check,
                        contentDescription = "Downloaded",
                        tint = MaterialTheme.colorScheme.primary,
                    )
                downloading ->
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Cancel download",
                        tint = MaterialTheme.colorScheme.error,
                    )
                else ->
                    Icon(
                        Icons.Default.Download,
                        contentDescription = "Download",
                        tint = MaterialTheme.colorScheme.primary,
                    )
            }
        }

        // The percentage label appears only in the downloaded state, and only when progress is
        // non-null.
        if (downloaded && progress != null) {
            Text(
                "$progress%",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Selects all files of a torrent waiting for selection, then reloads its info. */
internal suspend fun torrentBrowseDownload(
    repository: RealDebridRepository,
    torrentId: String,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    setLoadError: (String?) -> Unit,
    setInfo: (TorrentInfo) -> Unit,
) {
    // selectTorrentFiles is given only the id. On success the refresh is launched in scope and not
    // awaited, so this returns before the new info arrives. On failure showSnackbar suspends this
    // call until the snackbar is dismissed.
    repository.selectTorrentFiles(torrentId)
        .onSuccess { refreshTorrentInfo(scope, repository, torrentId, setLoadError, setInfo) }
        .onFailure { snackbarHostState.showSnackbar(it.message ?: "Could not select files") }
}

/**
 * This does not suspend: it launches and drops the Job, so callers can neither await nor cancel
 * the fetch except through scope. Overlapping calls each write their own result, and the call that
 * finishes last wins.
 */
private fun refreshTorrentInfo(
    scope: CoroutineScope,
    repository: RealDebridRepository,
    torrentId: String,
    setError: (String?) -> Unit,
    setInfo: (TorrentInfo) -> Unit,
) {
    scope.launch {
        // The error is cleared first so a refresh after a failure can fall through to the spinner
        // or the content. A failure without a message is still reported, by its class name.
        setError(null)
        // info is not cleared before the fetch, so a refresh keeps showing the old content until
        // the result replaces it. A failure leaves the old info in place, but the error branch
        // then hides it.
        repository.fetchTorrentInfo(torrentId)
            .onSuccess(setInfo)
            .onFailure { setError(it.message ?: it.toString()) }
    }
}
