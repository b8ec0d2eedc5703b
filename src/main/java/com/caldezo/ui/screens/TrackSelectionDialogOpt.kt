/*
 * One selectable track, given by its group and track indexes and a label.
 */
package com.caldezo.ui.screens

data class TrackSelectionDialogOpt(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
)
