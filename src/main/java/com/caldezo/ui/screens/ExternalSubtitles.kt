/*
 * Loads a subtitle file into Media3 cue timelines and answers which cues show at a given time. The
 * player screen parses the file once, then polls cuesAt with the playback position in
 * microseconds.
 */
package com.caldezo.ui.screens

import android.content.Context
import android.net.Uri
import androidx.media3.common.text.Cue
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.ssa.SsaParser
import androidx.media3.extractor.text.subrip.SubripParser
import androidx.media3.extractor.text.webvtt.WebvttParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parses an external subtitle file (content or file URI), choosing the parser by extension or
 * MIME type (SubRip otherwise); an empty list when it can't be read or parsed.
 */
suspend fun parseExternalSubtitle(context: Context, uri: Uri): List<CuesWithTiming> =
    withContext(Dispatchers.IO) {
        runCatching {
            // !! throws when the resolver gives no stream, and runCatching turns that, like any
            // read or parse error, into the empty list.
            val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // The extension comes from the URI's last segment. A content URI whose last segment
            // has no dot gives an empty ext, so the MIME type alone decides.
            val ext = uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()
            val mime = context.contentResolver.getType(uri)
            // SSA is tested before WebVTT. Anything matching neither, including .srt and unknown
            // types, goes to the SubRip parser.
            val parser: SubtitleParser = when {
                ext == "ass" || ext == "ssa" || mime == "text/x-ssa" -> SsaParser()
                ext == "vtt" || mime == "text/vtt" -> WebvttParser()
                else -> SubripParser()
            }
            val timeline = mutableListOf<CuesWithTiming>()
            // allCues hands every cue group to the callback, and the groups are kept in the order
            // the parser emits them.
            parser.parse(bytes, SubtitleParser.OutputOptions.allCues()) { timeline += it }
            timeline
        }.getOrDefault(emptyList())
    }

/** The cues showing at positionUs: those whose [startTimeUs, endTimeUs) holds it. */
fun cuesAt(timeline: List<CuesWithTiming>, positionUs: Long): List<Cue> =
    timeline.filter { positionUs >= it.startTimeUs && positionUs < it.endTimeUs }.flatMap { it.cues }
