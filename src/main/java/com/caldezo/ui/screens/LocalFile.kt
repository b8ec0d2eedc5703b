package com.caldezo.ui.screens

import android.net.Uri

/**
 * A file entry: display [name], content [uri] and [size] in bytes.
 */
data class LocalFile(
    val name: String,
    val uri: Uri,
    val size: Long,
)
