/*
 * Holds a callback and a subtitle, and passes that subtitle to the callback when invoked.
 */
package com.caldezo.ui.screens

import com.caldezo.data.SubSourceSubtitle

internal class SubtitleSelectActionOther(
    private val onSubtitleSelected: (SubSourceSubtitle) -> Unit,
    private val sub: SubSourceSubtitle,
) : () -> Unit {
    override fun invoke() = onSubtitleSelected(sub)
}
