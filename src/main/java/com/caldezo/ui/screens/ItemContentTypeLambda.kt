package com.caldezo.ui.screens

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or the list lookup throws; null content types pass through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
