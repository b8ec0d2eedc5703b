package com.caldezo.ui.screens

/**
 * Returns the plain video files in [legacyDir] whose names are not already
 * tracked in [LibraryViewModel.enqueuedIds]. An unreadable directory yields
 * an empty list.
 */
fun legacyMigrationCandidates(
    legacyDir: java.io.File,
    model: LibraryViewModel,
): List<java.io.File> = legacyDir.listFiles()
    ?.filter { it.isFile && model.isVideoFile(it.name) && !model.enqueuedIds.containsKey(it.name) }
    ?: emptyList()
