package com.caldezo.ui.screens

import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup

internal class SubtitleCueListener(
    private val controller: SubtitleController,
) : Player.Listener {

    /**
     * Cues that arrive while an external timeline is loaded are dropped, not kept for later.
     */
    override fun onCues(cueGroup: CueGroup) {
        // Player cues are only shown when no external subtitle timeline is loaded
        if (controller.externalTimeline.isEmpty()) {
            controller.activeCues = cueGroup.cues
        }
    }
}
