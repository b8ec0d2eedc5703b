/*
 * Binds one entry so a no-argument click handler reports it.
 */
package com.caldezo.ui.screens

internal class SubtitleEntryPicked(
    private val onPicked: (String) -> Unit,
    private val entry: String,
) : () -> Unit {
    override fun invoke() = onPicked(entry)
}
