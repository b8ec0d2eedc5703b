/*
 * Shows the app's name over a spinner while the library's first load is asked for, then calls
 * onFinished once a one-second wait has passed. The effect is keyed on Unit, so it runs once while
 * the splash stays composed: refresh is requested one time, and the hand-over never waits for the
 * load to end or checks whether it succeeded.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Starts the library's first load, then hands over after a fixed second; the load goes on in
 * the shared ViewModel.
 */
@Composable
fun SplashScreen(viewModel: LibraryViewModel, onFinished: () -> Unit) {
    LaunchedEffect(Unit) {
        viewModel.refresh()
        // If the splash leaves composition before the second is up, the effect is cancelled and
        // onFinished is never called.
        delay(1000)
        onFinished()
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "AbahPlayer",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge,
        )
        CircularProgressIndicator()
    }
}
