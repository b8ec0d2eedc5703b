package com.caldezo.ui.screens

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws; key must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
