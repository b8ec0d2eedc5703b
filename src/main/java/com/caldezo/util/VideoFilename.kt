package com.caldezo.util

private val VIDEO_EXTENSIONS =
    setOf(
        "mkv",
        "mp4",
        "avi",
        "mov",
        "wmv",
        "flv",
        "webm",
        "m4v",
        "mpg",
        "mpeg",
        "ts",
        "m2ts",
        "mts",
        "3gp",
        "ogv",
        "vob",
        "divx",
        "rmvb",
    )

/** Treats this path as a video file if its basename has a known video extension. */
fun String.isVideoFilename(): Boolean {
    val base = substringAfterLast('/').substringAfterLast('\\')
    val ext = base.substringAfterLast('.', "").lowercase()
    return ext in VIDEO_EXTENSIONS
}
