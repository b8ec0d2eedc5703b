/*
 * Builds a fixed set of composable lambdas for the player screen once, when the object is first
 * initialized: white icons with accessibility descriptions, plus short text labels. Each lambda
 * lives in a private field and a matching getter hands it out unchanged. Most are made with
 * composableLambdaInstance and cast to Function2 of Composer and the changed-flags Int, the shape
 * of a plain content slot. The two labels whose body is a RowScope extension go through
 * asRowContent instead and are typed Function3, with the receiver first. Every getter returns the
 * same stored instance, so a caller that passes one as a slot passes an identical lambda on each
 * recomposition.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Cached composable lambdas shared by the player screen.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsPlayerScreen {
    /**
     * The integer is the group key that composableLambdaInstance takes, and it differs for every
     * entry in this object. The false is its tracked argument; the block reads no state.
     */
    private var backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1658522823, false,
        @Composable {
            // contentDescription is the text accessibility services announce for the icon. The
            // tint is fixed to White here rather than taken from the surrounding content color.
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = Color.White,
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Follows the same pattern as backIcon, with only the vector, description and key changing.
     * Adding an icon means a new field with its own distinct key, plus a getter.
     */
    private var infoIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1918499824, false,
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Info,
                contentDescription = "Video info",
                tint = Color.White,
            )
        },
    ) as Function2<Composer, Int, Unit>

    private var audioTracksIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1975313265, false,
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Audiotrack,
                contentDescription = "Audio tracks",
                tint = Color.White,
            )
        },
    ) as Function2<Composer, Int, Unit>

    private var subtitlesIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2032126706, false,
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Subtitles,
                contentDescription = "Subtitles",
                tint = Color.White,
            )
        },
    ) as Function2<Composer, Int, Unit>

    private var subtitleSyncIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2088940147, false,
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Sync,
                contentDescription = "Subtitle Sync",
                tint = Color.White,
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Lock and unlock are separate instances. The caller decides which one is shown, since nothing
     * here holds a locked state.
     */
    private var lockIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2092400267, false,
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "Lock",
                tint = Color.White,
            )
        },
    ) as Function2<Composer, Int, Unit>

    private var unlockIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1634492504, false,
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.LockOpen,
                contentDescription = "Unlock",
                tint = Color.White,
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Stored as the RowScope lambda itself, with no key of its own. Its Function3 parameters are
     * the RowScope receiver, the Composer and the changed flags, in that order.
     */
    private var copyLabel: Function3<RowScope, Composer, Int, Unit> = asRowContent(
        @Composable fun RowScope.() {
            androidx.compose.material3.Text(
                text = "Copy",
            )
        },
    )

    /**
     * Built the same way as copyLabel, so any change to asRowContent affects both labels.
     */
    private var closeLabel: Function3<RowScope, Composer, Int, Unit> = asRowContent(
        @Composable fun RowScope.() {
            androidx.compose.material3.Text(
                text = "Close",
            )
        },
    )

    /**
     * A Text title typed as a plain Function2, unlike the two labels above, so it needs no
     * RowScope receiver wherever it is placed.
     */
    private var videoInformationTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2079905177, false,
        @Composable {
            androidx.compose.material3.Text(
                text = "Video Information",
            )
        },
    ) as Function2<Composer, Int, Unit>

    private var rewindIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -822035179, false,
        @Composable {
            // Only the seek icons set a size, 24.dp, and they draw White at alpha 0.9f, slightly
            // fainter than the fully opaque White of the other icons.
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.FastRewind,
                contentDescription = "Rewind 10s",
                modifier = Modifier.size(24.dp),
                tint = Color.White.copy(
                    alpha = 0.9f,
                ),
            )
        },
    ) as Function2<Composer, Int, Unit>

    private var forwardIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1338521366, false,
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.FastForward,
                contentDescription = "Forward 10s",
                modifier = Modifier.size(24.dp),
                tint = Color.White.copy(
                    alpha = 0.9f,
                ),
            )
        },
    ) as Function2<Composer, Int, Unit>

    // The compiler already wraps a RowScope body in a ComposableLambda; wrapping it again with
    // composableLambdaInstance, or an `as` to a function type (which checks the arity, reported as
    // 2), fails at run time, so those entries go through this unchecked cast.
    private fun <T> asRowContent(lambda: Any): T = lambda as T

    /**
     * Returns the stored field and never builds a new lambda. The fields are vars, but nothing
     * here reassigns them.
     */
    fun getBackIcon(): Function2<Composer, Int, Unit> {
        return backIcon
    }

    fun getInfoIcon(): Function2<Composer, Int, Unit> {
        return infoIcon
    }

    fun getAudioTracksIcon(): Function2<Composer, Int, Unit> {
        return audioTracksIcon
    }

    fun getSubtitlesIcon(): Function2<Composer, Int, Unit> {
        return subtitlesIcon
    }

    fun getSubtitleSyncIcon(): Function2<Composer, Int, Unit> {
        return subtitleSyncIcon
    }

    fun getLockIcon(): Function2<Composer, Int, Unit> {
        return lockIcon
    }

    fun getUnlockIcon(): Function2<Composer, Int, Unit> {
        return unlockIcon
    }

    /**
     * Hands out the row-scoped label, which the caller invokes with a RowScope receiver rather
     * than as a Function2.
     */
    fun getCopyLabel(): Function3<RowScope, Composer, Int, Unit> {
        return copyLabel
    }

    fun getCloseLabel(): Function3<RowScope, Composer, Int, Unit> {
        return closeLabel
    }

    fun getVideoInformationTitle(): Function2<Composer, Int, Unit> {
        return videoInformationTitle
    }

    fun getRewindIcon(): Function2<Composer, Int, Unit> {
        return rewindIcon
    }

    /**
     * Last getter; each field above has exactly one getter, in declaration order.
     */
    fun getForwardIcon(): Function2<Composer, Int, Unit> {
        return forwardIcon
    }
}
