/*
 * Holds one torrent's details as Gson reads them from JSON. @SerializedName ties each property to
 * its key, so a snake_case key such as original_filename fills a camelCase property.
 */
package com.caldezo.data

import com.google.gson.annotations.SerializedName

/**
 * Only id, filename and status have no Kotlin default. Every other property is nullable, except
 * bytes, which starts at 0L.
 */
data class TorrentInfo(
    @SerializedName("id") val id: String,
    @SerializedName("filename") val filename: String,
    @SerializedName("original_filename") val originalFilename: String? = null,
    @SerializedName("hash") val hash: String? = null,
    @SerializedName("bytes") val bytes: Long = 0L,
    @SerializedName("host") val host: String? = null,
    @SerializedName("progress") val progress: Double? = null,
    @SerializedName("status") val status: String,
    @SerializedName("added") val added: String? = null,
    @SerializedName("files") val files: List<TorrentFile>? = null,
    @SerializedName("links") val links: List<String>? = null,
    @SerializedName("ended") val ended: String? = null
)
