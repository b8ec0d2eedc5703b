package com.caldezo.util

import com.caldezo.data.TorrentFile

/**
 * Relative path of [fullPath] under the torrent save root ([prefix]).
 * @return path relative to the torrent folder, or **null** if [fullPath] is not under that root.
 */
fun relativeTorrentPath(fullPath: String, prefix: String): String? {
    val full = fullPath.trim().trim('/').replace('\\', '/')
    val root = prefix.trim().trim('/').replace('\\', '/')
    if (root.isEmpty()) return full
    if (full != root && !full.startsWith("$root/")) return null
    return full.removePrefix(root).trimStart('/')
}

/**
 * At [prefix] under the torrent root, child path segments that are directories and video files.
 */
fun torrentDirsAndFiles(
    files: List<TorrentFile>,
    prefix: String,
): Pair<List<String>, List<TorrentFile>> {
    val dirs = mutableSetOf<String>()
    val videos = mutableListOf<TorrentFile>()
    for (f in files) {
        if (f.selected != 1) continue
        if (!f.path.isVideoFilename()) continue
        val rel = relativeTorrentPath(f.path, prefix) ?: continue
        if (rel.isEmpty()) continue
        val slash = rel.indexOf('/')
        if (slash >= 0) dirs.add(rel.substring(0, slash))
        else videos.add(f)
    }
    return dirs.sorted() to videos.sortedBy { it.path }
}

fun childPrefix(prefix: String, dir: String): String {
    val p = prefix.trim().trim('/')
    val c = dir.trim().trim('/')
    return if (p.isEmpty()) c else "$p/$c"
}

fun parentPrefix(prefix: String): String {
    val p = prefix.trim().trim('/')
    if (p.isEmpty()) return ""
    val i = p.lastIndexOf('/')
    return if (i < 0) "" else p.substring(0, i)
}
