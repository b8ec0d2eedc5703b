/*
 * Persists subtitle display settings as floats in a private preferences file. Each property reads
 * straight from the file on get, falling back to a fixed default, and writes on set.
 */
package com.caldezo.data

import android.content.Context
import android.content.SharedPreferences

class SubtitleSettingsStore(context: Context) {
    /**
     * The file name and key strings locate the saved values, so changing any of them makes stored
     * settings read back as defaults.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "subtitle_settings",
        Context.MODE_PRIVATE
    )
    
    companion object {
        private const val KEY_TEXT_SIZE = "text_size"
        private const val KEY_BOTTOM_OFFSET = "bottom_offset"
        private const val KEY_BG_ALPHA = "bg_alpha"
        private const val KEY_TEXT_OUTLINE = "text_outline"
        private const val KEY_LINE_SPACING = "line_spacing"
    }
    
    /**
     * Defaults to 20 when never written; no range is checked, so any float is stored as given.
     */
    var textSize: Float
        get() = prefs.getFloat(KEY_TEXT_SIZE, 20f)
        set(value) = prefs.edit().putFloat(KEY_TEXT_SIZE, value).apply()
    
    /**
     * Defaults to 0.05, and backgroundAlpha below to 0.5.
     */
    var bottomOffset: Float
        get() = prefs.getFloat(KEY_BOTTOM_OFFSET, 0.05f)
        set(value) = prefs.edit().putFloat(KEY_BOTTOM_OFFSET, value).apply()
    
    var backgroundAlpha: Float
        get() = prefs.getFloat(KEY_BG_ALPHA, 0.5f)
        set(value) = prefs.edit().putFloat(KEY_BG_ALPHA, value).apply()
    
    /**
     * Both this and lineSpacing default to 0 when never written.
     */
    var textOutline: Float
        get() = prefs.getFloat(KEY_TEXT_OUTLINE, 0f)
        set(value) = prefs.edit().putFloat(KEY_TEXT_OUTLINE, value).apply()
    
    var lineSpacing: Float
        get() = prefs.getFloat(KEY_LINE_SPACING, 0f)
        set(value) = prefs.edit().putFloat(KEY_LINE_SPACING, value).apply()
}
