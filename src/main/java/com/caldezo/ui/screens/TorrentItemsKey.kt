/*
 * Wraps a key function of index and torrent as a lookup by index alone.
 */
package com.caldezo.ui.screens

import com.caldezo.data.TorrentSummary

class TorrentItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<TorrentSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
