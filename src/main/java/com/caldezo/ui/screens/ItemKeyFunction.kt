/*
 * Turns an item key function into a key lookup by list index.
 */
package com.caldezo.ui.screens

internal class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
