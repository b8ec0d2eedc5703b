/*
 * Click handler for one track option: it applies the selection on the player, reports the label,
 * passes the chosen format for audio tracks and then closes the dialog.
 */
package com.caldezo.ui.screens

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class TrackSelectionAction(
    private val player: Player,
    private val tg: Tracks.Group,
    private val opt: TrackSelectionDialogOpt,
    private val type: Int,
    private val onTrackSelected: ((String) -> Unit)?,
    private val onAudioFormatSelected: ((Format) -> Unit)?,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        player.applySelection(tg.mediaTrackGroup, opt.trackIndex, type)
        onTrackSelected?.invoke(opt.label)
        // Only audio selections report a format; other track types skip that callback.
        if (type == C.TRACK_TYPE_AUDIO) {
            onAudioFormatSelected?.invoke(tg.mediaTrackGroup.getFormat(opt.trackIndex))
        }
        onDismiss()
    }
}
