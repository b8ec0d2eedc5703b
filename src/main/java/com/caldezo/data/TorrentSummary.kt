/*
 * Holds a torrent's fields as Gson maps them from JSON through @SerializedName. It uses the same
 * keys as TorrentInfo, without original_filename, files and ended.
 */
package com.caldezo.data

import com.google.gson.annotations.SerializedName

data class TorrentSummary(
    @SerializedName("id") val id: String,
    @SerializedName("filename") val filename: String,
    @SerializedName("hash") val hash: String? = null,
    @SerializedName("bytes") val bytes: Long = 0L,
    @SerializedName("host") val host: String? = null,
    @SerializedName("progress") val progress: Double? = null,
    @SerializedName("status") val status: String,
    @SerializedName("added") val added: String? = null,
    @SerializedName("links") val links: List<String>? = null
)
