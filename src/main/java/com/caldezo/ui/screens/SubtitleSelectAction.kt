/*
 * Wraps a callback and one subtitle into a no-argument click handler that reports that subtitle.
 */
package com.caldezo.ui.screens

import com.caldezo.data.SubSourceSubtitle

internal class SubtitleSelectAction(
    private val onSubtitleSelected: (SubSourceSubtitle) -> Unit,
    private val sub: SubSourceSubtitle,
) : () -> Unit {
    override fun invoke() = onSubtitleSelected(sub)
}
