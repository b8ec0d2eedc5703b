/*
 * Ignores its item and always returns null.
 */
package com.caldezo.ui.screens

internal object SubtitleZipPickerNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
