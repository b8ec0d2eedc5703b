/*
 * Adapts an item-to-content-type function into a lookup by index over a fixed list.
 */
package com.caldezo.ui.screens

internal class ContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
