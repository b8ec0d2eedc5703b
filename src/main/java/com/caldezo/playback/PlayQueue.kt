package com.caldezo.playback

import android.net.Uri

/**
 * 待播放的媒体 URI 与标题。
 */
object PlayQueue {
    /**
     * Null until assigned. Being one shared object, each assignment replaces the previous one.
     */
    var uri: Uri? = null

    var title: String = ""
}
