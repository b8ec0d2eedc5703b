/*
 * Keeps per-video playback state in one private SharedPreferences file, "playback_history", where
 * each key is a prefix plus either a uri or a title. Position, duration and audio track are keyed
 * by uri, and the subtitle choice, off flag and offset are keyed by title. The preferred audio
 * language uses a single global key. Setters that take a nullable or false value remove the key,
 * so the getters fall back to their defaults. Writes go through the androidx edit extension, which
 * applies asynchronously unless told to commit.
 */
package com.caldezo.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

private const val KEY_PREFERRED_AUDIO_LANG = "preferred_audio_lang"

class PlaybackHistoryStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("playback_history", Context.MODE_PRIVATE)

    fun savePosition(uri: String, positionMs: Long, durationMs: Long = 0) {
        prefs.edit {
            putLong("pos_$uri", positionMs)
            // A duration of zero or less leaves any stored duration in place, so getProgress keeps
            // its last known denominator.
            if (durationMs > 0) putLong("dur_$uri", durationMs)
        }
    }

    fun getPosition(uri: String): Long = prefs.getLong("pos_$uri", 0)

    fun getDuration(uri: String): Long = prefs.getLong("dur_$uri", 0)

    /**
     * Returns the fraction watched, for example 30000 ms of 120000 ms gives 0.25. With no stored
     * duration it returns 0 instead of dividing by zero.
     */
    fun getProgress(uri: String): Float {
        val pos = getPosition(uri)
        val dur = getDuration(uri)
        return if (dur > 0) pos.toFloat() / dur else 0f
    }

    fun saveAudioTrack(uri: String, trackName: String?) {
        if (trackName == null) {
            prefs.edit { remove("audio_$uri") }
        } else {
            prefs.edit { putString("audio_$uri", trackName) }
        }
    }

    fun getAudioTrack(uri: String): String? = prefs.getString("audio_$uri", null)

    fun savePreferredAudioLanguage(normalizedLanguageCode: String?) {
        if (normalizedLanguageCode.isNullOrBlank()) {
            prefs.edit { remove(KEY_PREFERRED_AUDIO_LANG) }
        } else {
            prefs.edit { putString(KEY_PREFERRED_AUDIO_LANG, normalizedLanguageCode) }
        }
    }

    fun getPreferredAudioLanguage(): String? = prefs.getString(KEY_PREFERRED_AUDIO_LANG, null)

    fun saveExternalSubtitle(title: String, uri: String?) {
        if (uri == null) {
            prefs.edit { remove("sub_$title") }
        } else {
            prefs.edit { putString("sub_$title", uri) }
        }
    }

    fun getExternalSubtitle(title: String): String? = prefs.getString("sub_$title", null)

    fun saveEmbeddedSubtitleTrack(title: String, trackName: String?) {
        if (trackName == null) {
            prefs.edit { remove("sub_embedded_$title") }
        } else {
            prefs.edit { putString("sub_embedded_$title", trackName) }
        }
    }

    fun getEmbeddedSubtitleTrack(title: String): String? =
        prefs.getString("sub_embedded_$title", null)

    /**
     * Only the true state is stored, and clearing it removes the key so the default of false
     * applies.
     */
    fun setSubtitlesOff(title: String, off: Boolean) {
        if (off) {
            prefs.edit { putBoolean("sub_off_$title", true) }
        } else {
            prefs.edit { remove("sub_off_$title") }
        }
    }

    fun isSubtitlesOff(title: String): Boolean = prefs.getBoolean("sub_off_$title", false)

    fun saveSubtitleOffset(title: String, offsetMs: Long) {
        prefs.edit { putLong("sub_offset_$title", offsetMs) }
    }

    fun getSubtitleOffset(title: String): Long = prefs.getLong("sub_offset_$title", 0)

    /**
     * The value is String check drops the Boolean "sub_off_" and Long "sub_offset_" keys. String
     * "sub_embedded_" entries still match and come back under "embedded_" plus the title.
     */
    fun getAllExternalSubtitles(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        prefs.all.forEach { (key, value) ->
            if (key.startsWith("sub_") && value is String) {
                result[key.removePrefix("sub_")] = value
            }
        }
        return result
    }
}
