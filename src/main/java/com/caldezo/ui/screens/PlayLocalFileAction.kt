/*
 * Remembers a click handler that puts a local file's name and uri into the shared PlayQueue, then
 * calls onPlay.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.caldezo.playback.PlayQueue

@Composable
internal fun rememberPlayLocalFileAction(file: LocalFile, onPlay: () -> Unit): () -> Unit =
    remember(file, onPlay) {
        {
            PlayQueue.title = file.name
            PlayQueue.uri = file.uri
            onPlay()
        }
    }
