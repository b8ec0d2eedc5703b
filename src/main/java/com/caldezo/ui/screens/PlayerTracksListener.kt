/*
 * Reacts to player track changes for one title. Each change bumps a selection counter and clears,
 * then recomputes, the HDR type from the selected video track. It then turns tunneling off for
 * Dolby Vision and on otherwise, and restores the saved audio track or else the stored preferred
 * language. Last, it hands off to embedded subtitle restoration. Audio choices are matched by
 * formatted track label and written back, so later episodes follow them.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.caldezo.data.PlaybackHistoryStore

// ── Listener ─────────────────────────────────────────────────────────────────
// Handles auto-apply of preferred language, tunneling on DV, and embedded subtitle restore
class PlayerTracksListener(
  private val isPlaybackEndedState: MutableState<Boolean>,
  private val trackSelector: DefaultTrackSelector,
  private val historyStore: PlaybackHistoryStore,
  private val title: String,
  private val player: ExoPlayer,
  private val trackSelectionSeqState: MutableIntState,
  private val hdrTypeState: MutableState<String?>,
) : Player.Listener {
  override fun onPlaybackStateChanged(state: Int) {
    setPlaybackEnded(isPlaybackEndedState, state == Player.STATE_ENDED)
  }

  override fun onTracksChanged(tracks: Tracks) {
    // The counter goes up on every tracks change, so state readers see each change.
    setTrackSelectionSeq(trackSelectionSeqState, trackSelectionSeq(trackSelectionSeqState) + 1)
    setHdrType(hdrTypeState, null)
    
    // ── Detect active video format for tunneling + HDR type ─────────────────
    var hasDvFormat = false
    tracks.groups.forEach { group ->
      if (group.type != C.TRACK_TYPE_VIDEO || !group.isSelected) return@forEach
      for (i in 0 until group.length) {
        if (group.isTrackSelected(i)) {
          val format = group.getTrackFormat(i)
          setHdrType(hdrTypeState, getHdrType(format))
          if (format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION ||
            format.codecs?.contains("dvhe") == true
          ) {
            hasDvFormat = true
          }
          // Only the first selected track of each selected video group sets the HDR type, and a
          // later group overwrites it.
          break
        }
      }
    }
    
    // ── Tunneling: disabled for Dolby Vision, enabled otherwise ──────────────
    val currentParams = trackSelector.parameters
    // Parameters change only when the tunneling setting disagrees with the format, so tracks
    // changes that need no switch make no setParameters call.
    if (hasDvFormat && currentParams.tunnelingEnabled) {
      trackSelector.setParameters(
        currentParams.buildUpon().setTunnelingEnabled(false).build()
      )
    } else if (!hasDvFormat && !currentParams.tunnelingEnabled) {
      trackSelector.setParameters(currentParams.buildUpon().setTunnelingEnabled(true).build())
    }
    
    val audioGroups = tracks.groups.filter { group ->
      group.type == C.TRACK_TYPE_AUDIO && group.isSupported
    }

    if (audioGroups.isNotEmpty()) {
      var applied = false

      // 1. Restore saved audio track for this episode/movie
      val savedTrack = historyStore.getAudioTrack(title)?.takeIf { it.isNotBlank() }
      if (savedTrack != null) {
        for (group in audioGroups) {
          for (i in 0 until group.length) {
            val format = group.getTrackFormat(i)
            // Labels come from formatTrackLabel with the track index, so the saved text must match
            // exactly.
            if (formatTrackLabel(format, i) == savedTrack) {
              if (!group.isTrackSelected(i)) {
                player.applySelection(group.mediaTrackGroup, i, C.TRACK_TYPE_AUDIO)
              }
              // Refresh global language preference from this episode's choice
              format.language?.takeIf { it.isNotBlank() }
                ?.let { historyStore.savePreferredAudioLanguage(Util.normalizeLanguageCode(it)) }
              applied = true
              break
            }
          }
          if (applied) break
        }
      }

      // 2. Fall back to global preferred language for new episodes / no saved track
      if (!applied && savedTrack == null) {
        historyStore.getPreferredAudioLanguage()?.takeIf { it.isNotBlank() }?.let { prefLang ->
          val norm = Util.normalizeLanguageCode(prefLang)
          for (group in audioGroups) {
            for (i in 0 until group.length) {
              val format = group.getTrackFormat(i)
              val langNorm = format.language?.takeIf { it.isNotBlank() }
                ?.let { Util.normalizeLanguageCode(it) } ?: continue
              // Normalized codes match exactly or by prefix: the preference en accepts en and
              // en-US, and the first match across groups wins.
              if (langNorm == norm || langNorm.startsWith("$norm-")) {
                if (!group.isTrackSelected(i)) {
                  player.applySelection(group.mediaTrackGroup, i, C.TRACK_TYPE_AUDIO)
                }
                // Saving the label makes step 1 pick this track next time without consulting the
                // language.
                historyStore.saveAudioTrack(title, formatTrackLabel(format, i))
                applied = true
                break
              }
            }
            if (applied) break
          }
        }
      }
    }
    
    // Runs on every tracks change, including when no audio groups are supported.
    restoreEmbeddedSubtitleIfSaved(player, tracks, historyStore, title)
  }
}
