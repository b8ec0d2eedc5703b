package com.caldezo.ui.screens

/**
 * Refresh step that rescans the public folder through the ViewModel.
 */
fun refreshScanPublicFolder(model: LibraryViewModel) = model.scanPublicFolder()
