package com.caldezo.ui.screens

/**
 * Hands a completed download id and its filename to [LibraryViewModel.reconcileSingle].
 */
suspend fun reconcileCompletedDownload(model: LibraryViewModel, id: Long, filename: String) {
    // No checks on id or filename happen here.
    model.reconcileSingle(id, filename)
}
