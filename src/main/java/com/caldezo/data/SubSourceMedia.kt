/*
 * One title from the SubSource search, its id read from the JSON field movieId.
 */
package com.caldezo.data

import com.google.gson.annotations.SerializedName

data class SubSourceMedia(
    @SerializedName("movieId") val id: Int,
    val title: String,
    val type: String,
    val releaseYear: Int? = null,
)
