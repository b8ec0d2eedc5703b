/*
 * Remembers a click handler that stores the local file in the given deletion state, replacing any
 * prior choice.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun rememberSelectFileForDeletionAction(file: LocalFile, fileToDelete: MutableState<LocalFile?>): () -> Unit =
    remember(file, fileToDelete) { { fileToDelete.value = file } }
