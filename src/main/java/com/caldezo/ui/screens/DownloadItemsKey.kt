/*
 * Turns a key function of index and download into a lookup by index alone.
 */
package com.caldezo.ui.screens

import com.caldezo.data.DownloadItem

class DownloadItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<DownloadItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
