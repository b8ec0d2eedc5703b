/*
 * Returns null for each index, after items[index] rejects out-of-range indexes.
 */
package com.caldezo.ui.screens

internal class TrackSelectionItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
