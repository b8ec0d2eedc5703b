/*
 * Gson-mapped reply to adding a torrent: the new id and an optional uri.
 */
package com.caldezo.data

import com.google.gson.annotations.SerializedName

data class AddTorrentResponse(
    @SerializedName("id") val id: String,
    @SerializedName("uri") val uri: String? = null
)
