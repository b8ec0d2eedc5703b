/*
 * Loads the subtitle list for a chosen media entry into shared Compose state holders.
 * MediaSelectAction bundles the arguments into a no-argument handler that calls selectMedia.
 * selectMedia launches a coroutine that records the selection, resets results and error, sets
 * loading, then stores results or an error message and clears loading.
 */
package com.caldezo.ui.screens

import androidx.compose.runtime.MutableState

import com.caldezo.data.SubSourceMedia
import com.caldezo.data.SubSourceRepository
import com.caldezo.data.SubSourceSubtitle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MediaSelectAction(
    private val media: SubSourceMedia,
    private val scope: CoroutineScope,
    private val selectedMedia: MutableState<SubSourceMedia?>,
    private val repository: SubSourceRepository,
    private val loading: MutableState<Boolean>,
    private val subtitleResults: MutableState<List<SubSourceSubtitle>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = selectMedia(scope, selectedMedia, repository, loading, subtitleResults, error, media)
}

/** Selects a media entry and loads its subtitle list into the caller's state holders. */
fun selectMedia(
    scope: CoroutineScope,
    selectedMedia: MutableState<SubSourceMedia?>,
    repository: SubSourceRepository,
    loading: MutableState<Boolean>,
    subtitleResults: MutableState<List<SubSourceSubtitle>>,
    error: MutableState<String?>,
    media: SubSourceMedia,
) {
    // All state changes happen inside the launched coroutine, so selectMedia returns before any of
    // them.
    scope.launch {
        selectedMedia.value = media
        loading.value = true
        error.value = null
        // Results are cleared before the fetch, so the previous media's subtitles are not shown
        // while loading.
        subtitleResults.value = emptyList()
        // runCatching routes an exception from the repository to onFailure instead of letting it
        // escape the coroutine.
        runCatching { repository.listSubtitles(media.id) }
            .onSuccess {
                subtitleResults.value = it
                // An empty but successful list still sets an error message while the results stay
                // empty.
                if (it.isEmpty()) {
                    error.value = "Aucune traduction française"
                }
            }
            .onFailure {
                error.value = it.message ?: "Impossible de charger les sous-titres"
            }
        // Runs after either branch, so loading ends on success and on failure.
        loading.value = false
    }
}
