/*
 * Turns a key function of index and local file into an index-only lookup.
 */
package com.caldezo.ui.screens

class LocalFileItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<LocalFile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
