/*
 * Renders one subtitle row of a lazy list by index, wiring its click to onSubtitleSelected through
 * a remembered SubtitleSelectAction.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.caldezo.data.SubSourceSubtitle

class SubtitleItem(
    private val items: List<SubSourceSubtitle>,
    private val onSubtitleSelected: (SubSourceSubtitle) -> Unit,
) {

    @Composable
    fun LazyItemScope.item(index: Int) {
        val sub = items[index]
        // Keyed on both the callback and the subtitle, so the same handler is reused across
        // recompositions until either changes.
        val onClick = remember(onSubtitleSelected, sub) {
            SubtitleSelectAction(onSubtitleSelected, sub)
        }
        SubtitleRow(sub = sub, onClick = onClick)
    }
}
