package com.caldezo.ui.screens

/**
 * Maps an item index to the content type of the item at that index.
 */
class ItemContentTypeLambda<T>(
    internal val lambda: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Index must be within items, or the list lookup throws; null content types pass through.
     * Index must lie within items; a null from lambda is returned unchanged.
     */
    override operator fun invoke(index: Int): Any? {
        return lambda(items[index])
    }
}
