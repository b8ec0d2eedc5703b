package com.caldezo.data

import com.google.gson.annotations.SerializedName

/**
 * A file contained within a torrent.
 */
data class TorrentFile(
    @SerializedName("id") val id: Int,
    @SerializedName("path") val path: String,
    @SerializedName("bytes") val bytes: Long = 0,
    @SerializedName("selected") val selected: Int = 0,
)
