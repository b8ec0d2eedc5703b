package com.caldezo.ui.screens

import com.caldezo.data.DownloadItem

class DownloadItemsContentType(
    private val items: List<DownloadItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only touches the item; no content type is assigned.
        items[index]
        // Returning null for every index puts all rows in the same content type.
        return null
    }
}
