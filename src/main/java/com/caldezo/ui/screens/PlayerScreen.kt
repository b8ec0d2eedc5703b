/*
 * Runs the full-screen video player. An ExoPlayer is built once for the PlayQueue entry; a
 * PlayerView only renders the video and takes touch gestures; Compose draws the controls, the
 * subtitle text and every dialog. Remembered state holders are shared by the gesture listener, the
 * key handler and the LaunchedEffects; together they turn taps into one summed seek, hide the
 * controller after inactivity, and poll the external subtitle timeline. SubtitleController holds
 * the subtitle state: the external timeline and its active cues, the sync offset, a pending ZIP
 * choice, and which subtitle dialog is open. Player listeners and the lifecycle observer are added
 * in DisposableEffects and removed when the screen leaves.
 */
package com.caldezo.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.OpenableColumns
import android.view.GestureDetector
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView

import com.caldezo.data.PlaybackHistoryStore
import com.caldezo.data.SubSourceMedia
import com.caldezo.data.SubSourceRepository
import com.caldezo.data.SubSourceSubtitle
import com.caldezo.data.SubtitleFileStore
import com.caldezo.data.SubtitleSettingsStore
import com.caldezo.playback.PlayQueue
import com.caldezo.ui.screens.ComposableSingletonsPlayerScreen as PlayerIcons
import com.caldezo.ui.tvFocusBorderCircle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.Locale

@Composable
fun PlayerScreen(
    subsourceRepository: SubSourceRepository,
    historyStore: PlaybackHistoryStore,
    subtitleStore: SubtitleSettingsStore,
    subtitleFileStore: SubtitleFileStore,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The screen must be hosted by a ComponentActivity; the cast throws otherwise.
    val activity = context as ComponentActivity
    // The title is the key for every per-title record used here: position, audio track, embedded
    // or external subtitle, and the Off choice.
    val title = PlayQueue.title
    // Main: the subtitle steps touch the player after their IO work, and some hosts (the Compose
    // test environment) resume the effect context on the IO thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val snackbarHostState = remember { SnackbarHostState() }

    // Kept in its own remember so the same selector is also handed to the tracks listener.
    val trackSelector = remember { DefaultTrackSelector(context) }
    // Built once per screen entry. It seeks to whatever position the history store holds for this
    // title, then prepares and starts playing as soon as it is ready.
    val player = remember {
        ExoPlayer.Builder(context).setTrackSelector(trackSelector).build().apply {
            setMediaItem(
                MediaItem.Builder()
                    .setUri(PlayQueue.uri)
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
                    .build()
            )
            seekTo(historyStore.getPosition(title))
            prepare()
            playWhenReady = true
        }
    }

    // State shared with the listeners and the key handler.
    val isLocked = remember { mutableStateOf(false) }
    val isControllerVisible = remember { mutableStateOf(true) }
    // Wall-clock time of the last touch, key or button press. Every change restarts the hide timer
    // below.
    val lastInteraction = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Milliseconds still to seek, summed over a burst of taps; 0 means there is nothing to seek.
    val pendingSeek = remember { mutableLongStateOf(0L) }
    // Tap count of the current burst. Each change restarts the 600 ms wait below.
    val seekTapCount = remember { mutableIntStateOf(0) }
    // Text shown over the video while a burst is pending. Empty means no burst is pending.
    val seekOverlayLabel = remember { mutableStateOf("") }
    val isPlaybackEnded = remember { mutableStateOf(false) }
    // Each change makes the tracks value below re-read player.currentTracks.
    val trackSelectionSeq = remember { mutableIntStateOf(0) }
    val hdrType = remember { mutableStateOf<String?>(null) }
    val decoderName = remember { mutableStateOf("") }
    // True once the screen has switched to landscape and hidden the system bars.
    val isFullScreen = remember { mutableStateOf(false) }
    var isPlaying by remember { mutableStateOf(false) }
    var showAudioDialog by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Created once. Its messages go to this screen's snackbar, and its onInteraction counts as
    // user interaction for the hide timer.
    val controller = remember {
        SubtitleController(
            player, subsourceRepository, historyStore, subtitleFileStore, title, scope, context,
            showMessage = { scope.launch { snackbarHostState.showSnackbar(it) } },
            onInteraction = { bumpInteraction(lastInteraction) },
        )
    }
    // Gets the same holders as the gesture listener, so remote keys and taps share one seek burst
    // and one lock state.
    val keyHandler = remember {
        PlayerKeyHandler(
            controller, player, isLocked, isControllerVisible, lastInteraction,
            pendingSeek, seekTapCount, seekOverlayLabel,
        )
    }
    // Re-read on every track change so the dialogs show the current selection.
    val tracks = remember(trackSelectionSeq.intValue) { player.currentTracks }
    // The subtitle look is read once, when the screen opens.
    val subtitleLook = remember {
        // Read as five floats in the order SubtitleOverlay destructures them: size, bottom offset,
        // background alpha, outline, line spacing.
        with(subtitleStore) { listOf(textSize, bottomOffset, backgroundAlpha, textOutline, lineSpacing) }
    }

    // Declared first so it is disposed last: saves the position, leaves full screen, releases.
    DisposableEffect(Unit) {
        PlayerDisposableEffect(historyStore, title, player, activity, activity.window, isFullScreen)
    }
    // Keyed on player, which never changes here, so these listeners live as long as the screen.
    DisposableEffect(player) {
        val tracksListener = PlayerTracksListener(
            isPlaybackEnded, trackSelector, historyStore, title, player, trackSelectionSeq, hdrType,
        )
        val analyticsListener = PlayerAnalyticsListener(decoderName)
        player.addListener(tracksListener)
        player.addAnalyticsListener(analyticsListener)
        ListenerDisposableEffect(player, tracksListener, analyticsListener)
    }
    // Copies the player's playing flag into Compose state. The play/pause icon, the full-screen
    // effect and the hide timer all read that state.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // The cue listener and the controller are torn down together through
    // SubtitleManagerDisposable.
    DisposableEffect(controller) {
        val listener = SubtitleCueListener(controller)
        player.addListener(listener)
        SubtitleManagerDisposable(controller, listener)
    }
    // Pauses whenever the activity stops; nothing here resumes playback when the activity starts
    // again.
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        activity.lifecycle.addObserver(observer)
        LifecycleObserverDisposableEffect(activity, observer)
    }

    // Full screen once playback starts; PlayerDisposableEffect restores it.
    LaunchedEffect(isPlaying) {
        // The block runs only while not yet full screen, so later pause and play changes re-run
        // the effect but skip it.
        if (isPlaying && !isFullScreen(isFullScreen)) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
            isFullScreen.value = true
        }
    }
    // Taps and keys add up; the summed seek is applied once they stop.
    LaunchedEffect(seekTapCount.intValue, seekOverlayLabel.value) {
        // An empty label means no burst is pending. This effect sets the label empty itself when
        // it finishes, so its own reset does not seek again.
        if (seekOverlayLabel.value.isEmpty()) return@LaunchedEffect
        // Each change to the count or the label cancels this delay, so the seek fires 600 ms after
        // the last tap. A sum of -30_000 at position 20_000 seeks to 0, not below.
        delay(600)
        if (pendingSeek.longValue != 0L) {
            player.seekTo((player.currentPosition + pendingSeek.longValue).coerceAtLeast(0L))
        }
        // The burst state is reset even when the sum came to zero, for example one tap forward and
        // one back.
        pendingSeek.longValue = 0L
        seekTapCount.intValue = 0
        setSeekOverlayLabel(seekOverlayLabel, "")
    }
    // The controller hides a while after the last interaction, unless locked or paused.
    LaunchedEffect(lastInteraction.longValue, isControllerVisible.value, isLocked.value, isPlaying) {
        // A tap 3 s into the wait restarts it, so the controller hides 4 s after the last
        // interaction.
        if (isControllerVisible.value && !isLocked.value && isPlaying) {
            delay(4000)
            setControllerVisible(isControllerVisible, false)
        }
    }
    // Focus goes back to the root Box whenever the controller shows or hides, so keys keep
    // reaching its onKeyEvent.
    LaunchedEffect(isControllerVisible.value) { focusRequester.requestFocus() }
    // A remembered external subtitle is parsed at start, and again each time one is applied.
    LaunchedEffect(controller.parseToken) {
        val saved = historyStore.getExternalSubtitle(title)
        if (saved != null && !historyStore.isSubtitlesOff(title)) {
            controller.externalTimeline = parseExternalSubtitle(context, saved.toUri())
        }
    }
    LaunchedEffect(controller.externalTimeline) {
        val timeline = controller.externalTimeline
        // Polls every 100 ms while the timeline has cues. A new timeline cancels this loop and
        // starts another, and an empty timeline ends it.
        while (timeline.isNotEmpty()) {
            // The offset shifts the lookup: with offsetMs 500 at position 10_000 ms, cues are
            // looked up at 9_500_000 µs, so each subtitle appears half a second later.
            controller.activeCues = cuesAt(timeline, (player.currentPosition - controller.offsetMs) * 1000)
            delay(100)
        }
    }

    // A null result means the picker was cancelled. The display name comes from the provider, with
    // the URI's last segment as the fallback.
    val pickSubtitle = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
        if (picked != null) {
            val fileName = displayName(context, picked)
            scope.launch { applyPickedSubtitle(controller, fileName, subtitleFileStore, picked, title) }
        }
    }

    // The root Box is focusable and takes focus through focusRequester, so remote and hardware
    // keys go through keyHandler.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onKeyEvent(keyHandler)
            .focusRequester(focusRequester)
            .focusable(),
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    // The view only renders video and takes touches; all controls are drawn by
                    // Compose.
                    useController = false
                    // The Compose overlay below draws every cue.
                    subtitleView?.visibility = View.GONE
                    val detector = GestureDetector(
                        ctx,
                        PlayerGestureListener(
                            this, isLocked, lastInteraction, pendingSeek, seekTapCount,
                            seekOverlayLabel, isControllerVisible,
                        ),
                    )
                    // Every touch goes to the detector, whose listener acts on the shared lock,
                    // seek and controller visibility holders.
                    setOnTouchListener { _, event -> detector.onTouchEvent(event) }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Joins the text of every active cue, one per line. Cues without text, such as bitmap
        // cues, are dropped.
        SubtitleOverlay(controller.activeCues.mapNotNull { it.text }.joinToString("\n"), subtitleLook)

        if (seekOverlayLabel.value.isNotEmpty()) {
            Text(
                seekOverlayLabel.value,
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }

        // While locked, the scrim is transparent and the top row holds only the unlock button.
        if (isControllerVisible(isControllerVisible)) {
            val locked = isLocked(isLocked)
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = if (locked) 0f else 0.4f))) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (!locked) {
                        ControlButton(PlayerIcons.getBackIcon(), onBack)
                        Text(
                            title,
                            color = Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        ControlButton(PlayerIcons.getInfoIcon()) { showInfo = true }
                        ControlButton(PlayerIcons.getAudioTracksIcon()) { showAudioDialog = true }
                        ControlButton(PlayerIcons.getSubtitlesIcon()) { controller.showTrackSelection = true }
                        ControlButton(PlayerIcons.getSubtitleSyncIcon()) { controller.showSync = true }
                    } else {
                        Spacer(Modifier.weight(1f))
                    }
                    ControlButton(
                        if (locked) PlayerIcons.getUnlockIcon() else PlayerIcons.getLockIcon()
                    ) {
                        // Toggles the lock and counts as interaction, which restarts the hide
                        // timer.
                        isLocked.value = !locked
                        bumpInteraction(lastInteraction)
                    }
                }
                if (!locked) {
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalArrangement = Arrangement.spacedBy(32.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ControlButton(PlayerIcons.getRewindIcon()) {
                            // Each press adds to the pending burst instead of seeking at once, and
                            // the sum is applied by the seek effect above.
                            triggerSeek(lastInteraction, pendingSeek, seekTapCount, seekOverlayLabel, -10_000L)
                        }
                        IconButton(
                            onClick = {
                                if (player.isPlaying) {
                                    player.pause()
                                } else {
                                    // In the ended state play alone stays at the end, so the
                                    // player seeks to 0 first and replays from the start.
                                    if (isPlaybackEnded.value) player.seekTo(0)
                                    player.play()
                                }
                                bumpInteraction(lastInteraction)
                            },
                            modifier = Modifier.size(64.dp).tvFocusBorderCircle(),
                        ) {
                            // The icon follows the isPlaying state set by the listener, not
                            // player.isPlaying read at composition time.
                            Icon(
                                if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = if (isPlaying) "Pause" else "Play",
                                tint = Color.White,
                                modifier = Modifier.size(48.dp),
                            )
                        }
                        ControlButton(PlayerIcons.getForwardIcon()) {
                            triggerSeek(lastInteraction, pendingSeek, seekTapCount, seekOverlayLabel, 10_000L)
                        }
                    }
                }
            }
        }

        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }

    // Choosing a track saves it for this title. The chosen format's language, normalised, is saved
    // as the preferred audio language without a title; a format with no language saves null.
    if (showAudioDialog) {
        val close = { showAudioDialog = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Audio tracks") },
            text = {
                TrackList(player, tracks, C.TRACK_TYPE_AUDIO, close) { group, opt ->
                    TrackSelectionAction(
                        player, group, opt, C.TRACK_TYPE_AUDIO,
                        onTrackSelected = { historyStore.saveAudioTrack(title, it) },
                        onAudioFormatSelected = {
                            historyStore.savePreferredAudioLanguage(it.language?.let(Util::normalizeLanguageCode))
                        },
                        onDismiss = close,
                    )()
                }
            },
            confirmButton = { TextButton(onClick = close, content = composable(PlayerIcons.getCloseLabel())) },
        )
    }

    // The search dialog replaces the track dialog while showSearch is set. showTrackSelection
    // stays set, so closing the search brings the track dialog back.
    if (controller.showSearch) {
        SubSourceSearchDialog(controller, subsourceRepository, title)
    } else if (controller.showTrackSelection) {
        val close = { controller.showTrackSelection = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Subtitles") },
            text = {
                Column {
                    // Picking an embedded track forgets this title's external file and clears its
                    // timeline, so only one subtitle source is used.
                    TrackList(player, tracks, C.TRACK_TYPE_TEXT, close) { group, opt ->
                        TrackSelectionAction(
                            player, group, opt, C.TRACK_TYPE_TEXT,
                            onTrackSelected = {
                                historyStore.saveEmbeddedSubtitleTrack(title, it)
                                historyStore.setSubtitlesOff(title, false)
                                historyStore.saveExternalSubtitle(title, null)
                                controller.externalTimeline = emptyList()
                            },
                            onAudioFormatSelected = null,
                            onDismiss = close,
                        )()
                    }
                    // Off is saved per title and disables every text track. Both the timeline and
                    // the active cues are cleared, because an emptied timeline only stops the
                    // poll, which would leave the last cues on screen.
                    TextButton(onClick = {
                        historyStore.setSubtitlesOff(title, true)
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .build()
                        controller.externalTimeline = emptyList()
                        controller.activeCues = emptyList()
                        close()
                    }) { Text("Off") }
                    TextButton(onClick = { controller.showSearch = true }) { Text("Search SubSource") }
                    // Closes the dialog first, then opens a picker that accepts any type. The
                    // parser is chosen later from the extension or the MIME type.
                    TextButton(onClick = {
                        close()
                        pickSubtitle.launch(arrayOf("*/*"))
                    }) { Text("Load from device") }
                }
            },
            confirmButton = { TextButton(onClick = close, content = composable(PlayerIcons.getCloseLabel())) },
        )
    }

    // A downloaded ZIP waiting for the user to choose an entry. Cancel deletes the ZIP file and
    // clears the pending pick.
    controller.pendingZip?.let { pick ->
        val cancel = {
            pick.zipFile.delete()
            controller.pendingZip = null
        }
        val onPicked: (String) -> Unit = { entry ->
            scope.launch { applyExtractedSubtitle(context, subtitleFileStore, pick, entry, title, controller) }
        }
        // The suggestion is the first entry whose episode numbers equal the title's. A title with
        // no episode numbers gives no suggestion.
        val episode = parseEpisodeNumbers(title)
        val suggested = pick.entries.firstOrNull { episode != null && parseEpisodeNumbers(it) == episode }
        val rows = SubtitleZipPickerItem(pick.entries, onPicked, suggested)
        val key = SubtitleZipPickerItemKey({ it }, pick.entries)
        AlertDialog(
            onDismissRequest = cancel,
            title = { Text("Choose a subtitle") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Entries are keyed by their own names, and a LazyColumn requires its keys to
                    // be unique.
                    items(
                        pick.entries.size,
                        key = { key(it)!! },
                        contentType = SubtitleZipPickerItemContentType(SubtitleZipPickerNullLambda, pick.entries),
                    ) { index -> with(rows) { invoke(index) } }
                }
            },
            confirmButton = {
                if (suggested != null) {
                    // Applies the suggested entry exactly as tapping its row would.
                    TextButton(onClick = SubtitleEntryPicked(onPicked, suggested)) { Text("Use suggested") }
                }
            },
            dismissButton = { TextButton(onClick = cancel) { Text("Cancel") } },
        )
    }

    // Each step moves the offset by 500 ms through updateOffset. The label shows the offset signed
    // with one decimal, so -1500 ms shows "-1.5 s"; Locale.US keeps a dot as the decimal
    // separator. Reset sets the offset back to 0.
    if (controller.showSync) {
        AlertDialog(
            onDismissRequest = { controller.showSync = false },
            title = { Text("Subtitle Sync") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { controller.updateOffset(controller.offsetMs - 500) }) { Text("-0.5 s") }
                    Text(
                        "%+.1f s".format(Locale.US, controller.offsetMs / 1000.0),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { controller.updateOffset(controller.offsetMs + 500) }) { Text("+0.5 s") }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { controller.showSync = false },
                    content = composable(PlayerIcons.getCloseLabel()),
                )
            },
            dismissButton = { TextButton(onClick = { controller.updateOffset(0) }) { Text("Reset") } },
        )
    }

    // Built from the current video format and the values the listeners recorded. A null format
    // shows "-", and a missing HDR type shows "SDR". Copy puts this same text on the clipboard.
    if (showInfo) {
        val format = player.videoFormat
        val info = listOf(
            "Title: $title",
            "URI: ${PlayQueue.uri}",
            "Resolution: ${format?.let { "${it.width}x${it.height}" } ?: "-"}",
            "Video: ${format?.sampleMimeType ?: "-"}",
            "Decoder: ${decoderName.value.ifEmpty { "-" }}",
            "HDR: ${hdrType.value ?: "SDR"}",
        ).joinToString("\n")
        AlertDialog(
            onDismissRequest = { showInfo = false },
            title = composable(PlayerIcons.getVideoInformationTitle()),
            text = { Text(info) },
            confirmButton = {
                TextButton(
                    onClick = {
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("Video Information", info))
                    },
                    content = composable(PlayerIcons.getCopyLabel()),
                )
            },
            dismissButton = {
                TextButton(onClick = { showInfo = false }, content = composable(PlayerIcons.getCloseLabel()))
            },
        )
    }
}

// `as` to a function type checks its arity, which ComposableLambda always reports as 2, so the
// singletons are handed on through an unchecked generic cast.
@Suppress("UNCHECKED_CAST")
private fun <T> composable(lambda: Any): T = lambda as T

/**
 * Takes the icon as a raw composable function and passes it to IconButton as its content.
 */
@Composable
private fun ControlButton(icon: Function2<Composer, Int, Unit>, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.tvFocusBorderCircle(), content = composable(icon))
}

/** Cue text drawn with the saved look: size, bottom offset, background alpha, outline, spacing. */
@Composable
private fun SubtitleOverlay(text: String, look: List<Float>) {
    // Blank text draws nothing, not even an empty background box.
    if (text.isBlank()) return
    // Destructured by position, so the list must keep this order and hold at least five values.
    val (size, bottomOffset, backgroundAlpha, outline, lineSpacing) = look
    // Lifts the text off the bottom edge: a bottomOffset of 0.1 gives a box 90% of the height,
    // with the text at its bottom.
    Box(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(1f - bottomOffset),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Example: size 20 with spacing 4 gives a 28 sp line height, and outline 2 gives a shadow
        // blurred by 4 px. An outline of 0 draws no shadow.
        Text(
            text,
            style = TextStyle(
                color = Color.White,
                fontSize = size.sp,
                lineHeight = (size * 1.2f + lineSpacing).sp,
                textAlign = TextAlign.Center,
                shadow = if (outline > 0f) Shadow(Color.Black, blurRadius = outline * 2f) else null,
            ),
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .background(Color.Black.copy(alpha = backgroundAlpha))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/** Rows of one track type, drawn by TrackSelectionItemsIndexedItem. */
@Composable
private fun TrackList(
    player: Player,
    tracks: Tracks,
    type: Int,
    onDismiss: () -> Unit,
    onPick: (Tracks.Group, TrackSelectionDialogOpt) -> Unit,
) {
    // Every group of the type is flattened into rows, each keeping its group's index in the
    // filtered list and its track index. Example: two groups of 2 and 1 tracks give rows 0:0, 0:1
    // and 1:0, which are also the row keys.
    val groups = tracks.groups.filter { it.type == type }
    val opts = groups.flatMapIndexed { g, group ->
        List(group.length) { i -> TrackSelectionDialogOpt(g, i, formatTrackLabel(group.getTrackFormat(i), i)) }
    }
    // Only the first selected track is marked; with none selected, the value is null.
    val selected = opts.firstOrNull { groups[it.groupIndex].isTrackSelected(it.trackIndex) }
        ?.let { it.groupIndex to it.trackIndex }
    val pick: (TrackSelectionDialogOpt) -> Unit = { onPick(groups[it.groupIndex], it) }
    val row = TrackSelectionItemsIndexedItem(opts, groups, player, type, pick, pick, onDismiss, selected)
    LazyColumn(Modifier.heightIn(max = 320.dp)) {
        items(
            opts.size,
            key = TrackSelectionItemsIndexedKey({ _, opt -> (opt as TrackSelectionDialogOpt).run { "$groupIndex:$trackIndex" } }, opts),
            contentType = TrackSelectionItemsIndexedContentType(opts),
            itemContent = row::invoke,
        )
    }
}

/** SubSource search: titles first, then the chosen title's subtitles. */
@Composable
private fun SubSourceSearchDialog(controller: SubtitleController, repository: SubSourceRepository, title: String) {
    // The dialog has its own scope, so running searches are cancelled when it leaves composition.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf(searchQueryFor(title)) }
    var results by remember { mutableStateOf<List<SubSourceMedia>>(emptyList()) }
    val selectedMedia = remember { mutableStateOf<SubSourceMedia?>(null) }
    val loading = remember { mutableStateOf(false) }
    val subtitleResults = remember { mutableStateOf<List<SubSourceSubtitle>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // error is cleared and the bar shown before the call. Results are replaced only on success,
    // and an empty success also sets "No results". A failure keeps the old results and shows the
    // message.
    val search = {
        scope.launch {
            loading.value = true
            error.value = null
            repository.searchMovies(query)
                .onSuccess {
                    results = it
                    if (it.isEmpty()) error.value = "No results"
                }
                .onFailure { error.value = it.message }
            loading.value = false
        }
        Unit
    }
    // Chooses the stage: null shows the title search and its results; otherwise the chosen title's
    // subtitles are listed.
    val media = selectedMedia.value

    AlertDialog(
        onDismissRequest = { controller.showSearch = false },
        title = { Text(media?.title ?: "Search SubSource", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                if (media == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { search() }),
                            modifier = Modifier.weight(1f),
                        )
                        IconButton(onClick = search, modifier = Modifier.tvFocusBorderCircle()) {
                            Icon(Icons.Default.Search, "Search")
                        }
                    }
                }
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    if (media == null) {
                        // Title rows get the holders they need to set selectedMedia, the loading
                        // flag, the subtitle results and the error.
                        val rows = SubSourceMediaItemContent(
                            results, scope, repository, selectedMedia, loading, subtitleResults, error,
                        )
                        items(results.size) { rows(this, it) }
                    } else {
                        // Choosing a subtitle goes to the controller's onSubtitleSelected.
                        val rows = SubtitleItem(subtitleResults.value, controller::onSubtitleSelected)
                        items(subtitleResults.value.size) { with(rows) { item(it) } }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (media != null) {
                    // Back returns to the title results, which are kept from the last search.
                    // Close hides the dialog.
                    selectedMedia.value = null
                    error.value = null
                } else {
                    controller.showSearch = false
                }
            }) { Text(if (media != null) "Back" else "Close") }
        },
    )
}

/**
 * The title without its extension and from the episode tag, year or resolution on:
 * "Show.Name.S01E02.1080p.mkv" -> "Show Name", "Ocean.Trip.2024.1080p.mkv" -> "Ocean Trip".
 */
private fun searchQueryFor(title: String): String =
    title.substringBeforeLast('.')
        .replace(Regex("""(?i)[ ._-]+(s\d{1,2}[ ._-]?e\d{1,3}|\d{1,2}x\d{2,3}|(19|20)\d{2}|\d{3,4}p)([ ._-].*)?$"""), "")
        .replace(Regex("[._]"), " ")
        .trim()

/**
 * Asks the provider for its display name column. A missing cursor, no row or a null name fall back
 * to the URI's last path segment, and then to an empty string.
 */
private fun displayName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
        ?: uri.lastPathSegment.orEmpty()
