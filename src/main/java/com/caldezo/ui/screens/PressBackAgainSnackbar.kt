/*
 * Shows a short "Press BACK again to exit" hint, first dismissing any current snackbar so it
 * appears at once.
 */
package com.caldezo.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showPressBackAgainSnackbar(snackbar: SnackbarHostState) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar("Press BACK again to exit", duration = SnackbarDuration.Short)
}
