/*
 * Turns the repository's token check into a single snackbar message, using generic text when the
 * username or the error message is null.
 */
package com.caldezo.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.caldezo.data.RealDebridRepository

/** Testa o token e reporta sucesso/falha na Snackbar. */
class ValidateTokenSnackbarAction(
    private val repository: RealDebridRepository,
    private val snackbar: SnackbarHostState,
) {
    suspend fun execute() {
        // Only one branch runs for the returned Result, and showSnackbar suspends, so execute
        // returns only after the message is dismissed.
        repository.validateToken().onSuccess { user ->
            snackbar.showSnackbar("Connected as ${user.username ?: "account"}")
        }.onFailure { error ->
            snackbar.showSnackbar(error.message ?: "Connection failed")
        }
    }
}
