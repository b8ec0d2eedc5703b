/*
 * Holds one subtitle record with its identifiers and language; every other field has a default, so
 * a record can be built from those three values alone.
 */
package com.caldezo.data

/**
 * Counts default to 0 and the two flags to false instead of null, so callers read them without
 * null checks.
 */
data class SubSourceSubtitle(
    val subtitleId: Int,
    val movieId: Int,
    val language: String,
    val releaseInfo: List<String>? = null,
    val commentary: String? = null,
    val files: Int? = null,
    val size: Long? = null,
    val hearingImpaired: Boolean = false,
    val foreignParts: Boolean = false,
    val framerate: String? = null,
    val productionType: String? = null,
    val releaseType: String? = null,
    val downloads: Long = 0,
    val comments: Long = 0,
    val preview: String? = null,
    val uploaderId: Int? = null,
    val createdAt: String? = null
)
