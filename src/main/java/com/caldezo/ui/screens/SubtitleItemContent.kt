/*
 * Renders one subtitle search result as a SubtitleRow whose click passes that subtitle to
 * onSubtitleSelected.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.caldezo.data.SubSourceSubtitle

internal class SubtitleItemContent(
    private val items: List<SubSourceSubtitle>,
    private val onSubtitleSelected: (SubSourceSubtitle) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val subtitle = items[index]
        // Keying on the callback and subtitle reuses the click lambda across recompositions until
        // either one changes.
        val onClick: () -> Unit = remember(onSubtitleSelected, subtitle) {
            { onSubtitleSelected(subtitle) }
        }
        SubtitleRow(subtitle, onClick)
    }
}
