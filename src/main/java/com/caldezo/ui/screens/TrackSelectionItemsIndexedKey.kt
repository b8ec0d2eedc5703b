/*
 * Adapts a two-argument key function to one taking an index, supplying items[index].
 */
package com.caldezo.ui.screens

internal class TrackSelectionItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
