/*
 * Holds a JSON reply as Gson maps it. Every property is nullable and defaults to null, so a
 * missing key leaves null. The mimeType key is matched in camelCase, unlike the snake_case
 * original_filename in TorrentInfo.
 */
package com.caldezo.data

import com.google.gson.annotations.SerializedName

data class UnrestrictLinkResponse(
    @SerializedName("id") val id: String? = null,
    @SerializedName("filename") val filename: String? = null,
    @SerializedName("mimeType") val mimeType: String? = null,
    @SerializedName("filesize") val filesize: Long? = null,
    @SerializedName("link") val link: String? = null,
    @SerializedName("host") val host: String? = null,
    @SerializedName("chunks") val chunks: Int? = null,
    @SerializedName("download") val download: String? = null,
    @SerializedName("streamable") val streamable: Int? = null
)
