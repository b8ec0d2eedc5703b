/*
 * Draws one row of a lazy track list: a radio button, the option's label and, when known, the
 * sample MIME type of the option's format. Tapping the row routes audio options to
 * onAudioFormatSelected and all others to onTrackSelected, then closes the dialog through
 * onDismiss. The selected state is recomputed from the player on each composition.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class TrackSelectionItemsIndexedItem(
    private val items: List<TrackSelectionDialogOpt>,
    private val groups: List<Tracks.Group>,
    private val player: Player,
    private val type: @C.TrackType Int,
    private val onTrackSelected: (TrackSelectionDialogOpt) -> Unit,
    private val onAudioFormatSelected: (TrackSelectionDialogOpt) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedPair: Pair<Int, Int>?,
    ) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val opt = items[index]
        // groups is indexed by opt.groupIndex, so the two lists must correspond or this throws.
        val group = groups[opt.groupIndex]
        Row(
            Modifier.fillMaxWidth().clickable {
                if (type == C.TRACK_TYPE_AUDIO) {
                    onAudioFormatSelected(opt)
                } else {
                    onTrackSelected(opt)
                }
                onDismiss()
            }.padding(horizontal = 0.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Example: selectedPair (1, 0) selects the option with groupIndex 1 and trackIndex 0,
            // but not while type is in disabledTrackTypes.
            val selected = !player.trackSelectionParameters.disabledTrackTypes.contains(type) && selectedPair == Pair(opt.groupIndex, opt.trackIndex)
            // A null onClick leaves taps to the row's clickable.
            RadioButton(selected = selected, onClick = null)
            Column {
                Text(opt.label)
                // opt.trackIndex must lie within this group's formats.
                val mime = group.mediaTrackGroup.getFormat(opt.trackIndex).sampleMimeType
                if (mime != null) Text(mime, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
