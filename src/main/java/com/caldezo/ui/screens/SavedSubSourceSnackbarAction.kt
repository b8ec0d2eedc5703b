package com.caldezo.ui.screens

import androidx.compose.material3.SnackbarHostState

/** Exibe a confirmação de que a API key da SubSource foi salva. */
class SavedSubSourceSnackbarAction(private val snackbar: SnackbarHostState) {
    /**
     * Waits for any snackbar already showing, then until this one is dismissed.
     */
    suspend fun execute() {
        snackbar.showSnackbar("Saved as SubSource API key")
    }
}
