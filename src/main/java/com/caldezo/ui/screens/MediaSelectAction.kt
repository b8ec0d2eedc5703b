package com.caldezo.ui.screens

import androidx.compose.runtime.MutableState

import com.caldezo.data.SubSourceMedia
import com.caldezo.data.SubSourceRepository
import com.caldezo.data.SubSourceSubtitle

import kotlinx.coroutines.CoroutineScope

internal class MediaSelectAction(
    private val media: SubSourceMedia,
    private val scope: CoroutineScope,
    private val selectedMedia: MutableState<SubSourceMedia?>,
    private val repository: SubSourceRepository,
    private val loading: MutableState<Boolean>,
    private val subtitleResults: MutableState<List<SubSourceSubtitle>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Keeps the state holders rather than their values; arguments must keep selectMedia's order,
     * with media last.
     */
    override fun invoke() = selectMedia(scope, selectedMedia, repository, loading, subtitleResults, error, media)
}
