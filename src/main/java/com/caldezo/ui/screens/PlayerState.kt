/*
 * Gives the player screen plain functions over its Compose state holders, folds repeated seek taps
 * into one pending offset with a signed label, names the HDR kind of a video format, and builds
 * repeatable track labels. Those labels tie the history store to live tracks.
 * restoreEmbeddedSubtitleIfSaved either disables text when the title's subtitles are off, or looks
 * up the saved label among the current text groups and selects the matching track through
 * applySelection.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.caldezo.data.PlaybackHistoryStore

// Small accessors over the player screen's state, shared by its listeners and key handler.

fun isLocked(state: MutableState<Boolean>) = state.value

fun isControllerVisible(state: MutableState<Boolean>) = state.value

fun setControllerVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

fun bumpInteraction(state: MutableState<Long>) {
    state.value = System.currentTimeMillis()
}

fun setSeekOverlayLabel(state: MutableState<String>, label: String) {
    state.value = label
}

/**
 * Adds deltaMs to the pending seek and labels the sum (e.g. "+30s"); PlayerScreen applies it to
 * the player once the taps stop.
 */
fun triggerSeek(
    lastInteraction: MutableState<Long>,
    pendingSeekAmount: MutableLongState,
    seekTapCount: MutableIntState,
    seekOverlayLabel: MutableState<String>,
    deltaMs: Long,
) {
    // Taps add up until the screen resets the amount. For example, two +10000 taps from zero give
    // 20000 and the label "+20s", and a following -30000 gives -10000 and "-10s".
    pendingSeekAmount.longValue += deltaMs
    seekTapCount.intValue++
    val seconds = pendingSeekAmount.longValue / 1000
    seekOverlayLabel.value = if (seconds >= 0) "+${seconds}s" else "${seconds}s"
    bumpInteraction(lastInteraction)
}

fun setPlaybackEnded(state: MutableState<Boolean>, ended: Boolean) {
    state.value = ended
}

fun trackSelectionSeq(state: MutableIntState) = state.intValue

fun setTrackSelectionSeq(state: MutableIntState, seq: Int) {
    state.intValue = seq
}

fun setHdrType(state: MutableState<String?>, type: String?) {
    state.value = type
}

fun setVideoDecoderName(state: MutableState<String>, name: String) {
    state.value = name
}

fun isFullScreen(state: MutableState<Boolean>) = state.value

/** "Dolby Vision", "HDR10", "HLG", or null for SDR. */
fun getHdrType(format: Format): String? = when {
    // Dolby Vision is tested first, so a stream whose MIME type or codec string marks it as Dolby
    // Vision gets that name even if its transfer is ST 2084.
    format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION ||
        format.codecs?.let { it.startsWith("dvh") || it.startsWith("dva") } == true -> "Dolby Vision"
    format.colorInfo?.colorTransfer == C.COLOR_TRANSFER_ST2084 -> "HDR10"
    format.colorInfo?.colorTransfer == C.COLOR_TRANSFER_HLG -> "HLG"
    else -> null
}

/**
 * The label shown in the track dialogs and saved per title, e.g. "en AC-3 6ch #1"; built only from
 * the format and its index, so the same track gives the same label on every play.
 */
fun formatTrackLabel(format: Format, index: Int): String = listOfNotNull(
    format.language,
    format.label ?: format.sampleMimeType?.substringAfter('/')?.uppercase(),
    format.channelCount.takeIf { it != Format.NO_VALUE }?.let { "${it}ch" },
    "#$index",
).joinToString(" ")

/** Overrides the selection of its type with that track and makes sure the type is enabled. */
fun Player.applySelection(group: TrackGroup, index: Int, type: Int) {
    // setOverrideForType replaces any override already held for the group's type. Re-enabling the
    // type undoes the disabling done when subtitles were switched off.
    trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(group, index))
        .setTrackTypeDisabled(type, false)
        .build()
}

/** Subtitles turned off for the title disable text; else a saved embedded track is selected again. */
fun restoreEmbeddedSubtitleIfSaved(
    player: Player,
    tracks: Tracks,
    historyStore: PlaybackHistoryStore,
    title: String,
) {
    if (historyStore.isSubtitlesOff(title)) {
        // Setting equal parameters is a no-op, so this does not loop through onTracksChanged.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        return
    }
    // With no saved label, the player's own text selection is left as it is.
    val saved = historyStore.getEmbeddedSubtitleTrack(title) ?: return
    for (group in tracks.groups) {
        if (group.type != C.TRACK_TYPE_TEXT) continue
        for (i in 0 until group.length) {
            // Labels are rebuilt with the track's index inside its group, and the first match in
            // group order wins, so tracks from different groups with equal labels resolve to the
            // earlier one. An already selected match changes no parameters.
            if (formatTrackLabel(group.getTrackFormat(i), i) == saved) {
                if (!group.isTrackSelected(i)) player.applySelection(group.mediaTrackGroup, i, C.TRACK_TYPE_TEXT)
                return
            }
        }
    }
}
