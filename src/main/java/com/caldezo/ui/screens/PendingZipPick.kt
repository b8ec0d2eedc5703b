package com.caldezo.ui.screens

import java.io.File

/**
 * Pending decision held while the user picks which subtitle entry inside a ZIP
 * should be used.
 */
data class PendingZipPick(
    val zipFile: File,
    val entries: List<String>,
    val subtitleId: Int,
)
