/*
 * Gson-mapped entry returned by RealDebridApi.getDownloads, where id and filename are required,
 * filesize defaults to 0 and every other field is nullable.
 */
package com.caldezo.data

import com.google.gson.annotations.SerializedName

data class DownloadItem(
    @SerializedName("id") val id: String,
    @SerializedName("filename") val filename: String,
    @SerializedName("filesize") val filesize: Long = 0,
    @SerializedName("link") val link: String? = null,
    @SerializedName("host") val host: String? = null,
    @SerializedName("download") val download: String? = null,
    @SerializedName("generated") val generated: String? = null
)
