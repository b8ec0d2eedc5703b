package com.caldezo.ui.screens

import androidx.compose.material3.SnackbarHostState

/** Exibe a confirmação de que o token do Real-Debrid foi salvo. */
class SavedTokenSnackbarAction(private val snackbar: SnackbarHostState) {
    /**
     * Suspends until this snackbar is dismissed, so callers resume only afterwards.
     */
    suspend fun execute() {
        snackbar.showSnackbar("Saved as Real-Debrid token")
    }
}
