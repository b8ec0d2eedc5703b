/*
 * Lets the user enter a Real-Debrid token and a SubSource key and tune how subtitles look. The two
 * key fields are local Compose state seeded once from their repositories, and typing changes only
 * that state. Saving through saveToken or saveSubSourceKey persists the value and launches a
 * snackbar action in the screen's coroutine scope. Text shared into the app can be saved into
 * either key, after which the caller is told it was used. Each subtitle slider starts from the
 * store's value and writes every change back at once.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldezo.data.RealDebridRepository
import com.caldezo.data.SubSourceRepository
import com.caldezo.data.SubtitleSettingsStore
import com.caldezo.ui.tvFocusBorder
import com.caldezo.ui.tvFocusBorderCircle

import kotlinx.coroutines.launch

import java.util.Locale

@Composable
fun SettingsScreen(
    repository: RealDebridRepository,
    subsourceRepository: SubSourceRepository,
    subtitleStore: SubtitleSettingsStore,
    sharedText: String?,
    onSharedTextConsumed: () -> Unit,
    onBack: () -> Unit,
) {
    // remember reads the repository only on first composition, and orEmpty turns a missing token
    // into an empty field.
    var token by remember { mutableStateOf(repository.currentToken().orEmpty()) }
    var subsourceKey by remember { mutableStateOf(subsourceRepository.currentToken().orEmpty()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The field is updated before persisting, so a value saved from shared text also shows in the
    // text box. The saved string is taken as given, even if it is empty or untrimmed.
    fun saveToken(value: String) {
        token = value
        repository.saveApiToken(value)
        // The snackbar runs in a coroutine so the click handler returns at once. The scope comes
        // from rememberCoroutineScope, so leaving the screen cancels it.
        scope.launch { SavedTokenSnackbarAction(snackbarHostState).execute() }
    }

    fun saveSubSourceKey(value: String) {
        subsourceKey = value
        subsourceRepository.saveApiToken(value)
        scope.launch { SavedSubSourceSnackbarAction(snackbarHostState).execute() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.tvFocusBorderCircle()) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shared text is offered once; either choice consumes it.
            if (!sharedText.isNullOrBlank()) {
                // The card appears only for text that is not null and not blank. Whether it goes
                // away after a choice depends on the caller clearing sharedText in
                // onSharedTextConsumed.
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Shared text: $sharedText", style = MaterialTheme.typography.bodyMedium)
                        Button(
                            onClick = { saveToken(sharedText); onSharedTextConsumed() },
                            modifier = Modifier.fillMaxWidth().tvFocusBorder(),
                        ) { Text("Save as Real-Debrid token") }
                        OutlinedButton(
                            onClick = { saveSubSourceKey(sharedText); onSharedTextConsumed() },
                            modifier = Modifier.fillMaxWidth().tvFocusBorder(),
                        ) { Text("Save as SubSource API key") }
                    }
                }
            }

            Text("Real-Debrid API token", style = MaterialTheme.typography.titleMedium)
            // Edits stay in local state until a save button is pressed.
            OutlinedTextField(value = token, onValueChange = { token = it }, singleLine = true, modifier = Modifier.fillMaxWidth().tvFocusBorder())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { saveToken(token) }, modifier = Modifier.tvFocusBorder()) { Text("Save token") }
                // Only the repository is passed to the validation action, not the field text, so
                // an edit that has not been saved is not handed to it.
                OutlinedButton(
                    onClick = { scope.launch { ValidateTokenSnackbarAction(repository, snackbarHostState).execute() } },
                    modifier = Modifier.tvFocusBorder(),
                ) { Text("Test token") }
            }

            Text("SubSource API key", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(value = subsourceKey, onValueChange = { subsourceKey = it }, singleLine = true, modifier = Modifier.fillMaxWidth().tvFocusBorder())
            Button(onClick = { saveSubSourceKey(subsourceKey) }, modifier = Modifier.tvFocusBorder()) { Text("Save key") }

            Text("Subtitles", style = MaterialTheme.typography.titleMedium)
            // The ranges bound what each slider can write, while the format only affects the
            // label: a text size of 18.6 is shown as "19 sp" but 18.6 is stored.
            SubtitleSlider("Text size", subtitleStore.textSize, 12f..40f, "%.0f sp") { subtitleStore.textSize = it }
            SubtitleSlider("Bottom offset", subtitleStore.bottomOffset, 0f..0.3f, "%.2f") { subtitleStore.bottomOffset = it }
            SubtitleSlider("Background alpha", subtitleStore.backgroundAlpha, 0f..1f, "%.2f") { subtitleStore.backgroundAlpha = it }
            SubtitleSlider("Outline", subtitleStore.textOutline, 0f..4f, "%.1f") { subtitleStore.textOutline = it }
            SubtitleSlider("Line spacing", subtitleStore.lineSpacing, 0f..10f, "%.1f sp") { subtitleStore.lineSpacing = it }
        }
    }
}

// One labelled slider over a SubtitleSettingsStore value; each change is written straight back.
@Composable
private fun SubtitleSlider(
    label: String,
    initial: Float,
    range: ClosedFloatingPointRange<Float>,
    format: String,
    onChange: (Float) -> Unit,
) {
    // remember keeps the first initial value, so a later change to the store made elsewhere does
    // not move this slider while it stays composed.
    var value by remember { mutableFloatStateOf(initial) }
    // Locale.ROOT keeps a dot as the decimal separator on every device, so 0.15 prints as "0.15"
    // rather than "0,15".
    Text("$label: ${String.format(Locale.ROOT, format, value)}", style = MaterialTheme.typography.bodyMedium)
    Slider(
        value = value,
        onValueChange = { value = it; onChange(it) },
        valueRange = range,
        modifier = Modifier.fillMaxWidth().tvFocusBorder(),
    )
}
