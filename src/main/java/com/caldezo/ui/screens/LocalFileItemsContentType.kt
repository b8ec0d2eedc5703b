package com.caldezo.ui.screens

class LocalFileItemsContentType(
    private val items: List<LocalFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only touches the item; no content type is assigned.
        items[index]
        // Returning null for every index puts all rows in the same content type.
        return null
    }
}
