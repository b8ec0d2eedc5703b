package com.caldezo.ui.screens

/**
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyLambda<T>(
    internal val lambda: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws; key must return non-null.
     * An index outside items throws IndexOutOfBoundsException before lambda runs.
     */
    override operator fun invoke(index: Int): Any {
        return lambda(items[index])
    }
}
