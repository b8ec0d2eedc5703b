package com.caldezo.ui.screens

/**
 * Ignores its argument and always returns null.
 */
internal object SubtitleZipPickerNullLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
