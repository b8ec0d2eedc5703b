/*
 * One entry from unrestrictFolder, with both link and filename nullable.
 */
package com.caldezo.data

import com.google.gson.annotations.SerializedName

data class FolderLinkEntry(
    @SerializedName("link") val link: String? = null,
    @SerializedName("filename") val filename: String? = null
)
