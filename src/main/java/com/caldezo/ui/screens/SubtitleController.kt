/*
 * Drives subtitle handling for one titled playback session, holding Compose state that the UI
 * reads for the track, sync and search panels. A chosen online subtitle is staged as a zip inside
 * a coroutine. An entry is then either picked automatically or left in pendingZip, and an
 * auto-picked entry is extracted, persisted and applied to the player. The subtitle offset is
 * loaded per title at construction and written back on every change.
 */
package com.caldezo.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.extractor.text.CuesWithTiming

import com.caldezo.data.PlaybackHistoryStore
import com.caldezo.data.SubSourceRepository
import com.caldezo.data.SubSourceSubtitle
import com.caldezo.data.SubtitleFileStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SubtitleController(
    val player: Player,
    private val repository: SubSourceRepository,
    private val historyStore: PlaybackHistoryStore,
    private val subtitleFileStore: SubtitleFileStore,
    private val title: String,
    val scope: CoroutineScope,
    private val context: Context,
    val showMessage: (String) -> Unit,
    val onInteraction: () -> Unit,
) {
    var showTrackSelection by mutableStateOf(false)
    var showSync by mutableStateOf(false)
    var showSearch by mutableStateOf(false)
    var pendingZip by mutableStateOf<PendingZipPick?>(null)
    /**
     * Read once from the history store for this title; updateOffset keeps this state and the store
     * in step.
     */
    var offsetMs by mutableLongStateOf(historyStore.getSubtitleOffset(title))

    var externalTimeline by mutableStateOf<List<CuesWithTiming>>(emptyList())
    var activeCues by mutableStateOf<List<Cue>>(emptyList())
    // Incremented each time a local subtitle is applied.
    var parseToken by mutableIntStateOf(0)

    fun updateOffset(newOffset: Long) {
        offsetMs = newOffset
        historyStore.saveSubtitleOffset(title, newOffset)
    }

    fun applySubtitle(uri: Uri, fileName: String) {
        applyLocalSubtitle(player, historyStore, title, uri, fileName) { parseToken++ }
        showMessage("Subtitle applied")
    }

    fun onSubtitleSelected(sub: SubSourceSubtitle) {
        scope.launch {
            val pick: PendingZipPick = stageSubtitleZip(context, repository, sub)
                    ?: run { showMessage("Failed to download subtitle archive"); return@launch }
            // Pick the single entry matching this episode, or the archive's only entry.
            val target = parseEpisodeNumbers(title)
            // If the title yields a target, only that branch is tried: a one-entry archive whose
            // entry parses differently still gives null, as do zero or two matching entries.
            val autoEntry = when {
                target != null -> pick.entries.singleOrNull { parseEpisodeNumbers(it) == target }
                pick.entries.size == 1 -> pick.entries.single()
                else -> null
            }
            if (autoEntry == null) {
                // The staged zip is not deleted on this path; it stays referenced by pendingZip.
                pendingZip = pick
                return@launch
            }
            try {
                val (uri, name) = extractAndPersist(context, subtitleFileStore, pick, autoEntry, title)
                applySubtitle(uri, name)
            } catch (e: Exception) {
                showMessage("Error: ${e.message}")
            } finally {
                // Runs whether extraction succeeds or throws, so an auto-picked archive is always
                // removed afterwards.
                pick.zipFile.delete()
            }
        }
        // These run straight after launch, before the download finishes.
        showSearch = false
        showTrackSelection = false
    }
}
