/*
 * Shows a short "Download cancelled" snackbar, first dismissing any snackbar on screen so the new
 * one appears at once.
 */
package com.caldezo.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showDownloadCancelledSnackbar(snackbar: SnackbarHostState) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar("Download cancelled", duration = SnackbarDuration.Short)
}
