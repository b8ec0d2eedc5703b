/*
 * Builds the torrent browse screen's back and refresh icons and one row-scoped text label once, at
 * object initialization. Each is kept in a private field and returned unchanged by its getter. The
 * icons are Function2 of Composer and changed flags, and the label is Function3 with a RowScope
 * receiver first.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas shared by the torrent browse screen.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsTorrentBrowseScreen {
    /**
     * No tint is passed, so the Icon takes its default tint from the surrounding content color,
     * unlike the White icons of the player screen.
     */
    private var backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1820783320, false,
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        },
    ) as Function2<Composer, Int, Unit>

    private var refreshIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2023219769, false,
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Refresh",
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Made with composableLambdaInstance under its own key, then cast to Function3 of RowScope,
     * Composer and changed flags.
     */
    private var selectAllFilesLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -539481078, false,
        @Composable fun RowScope.() {
            androidx.compose.material3.Text(
                text = "Select All Files & Start",
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    fun getBackIcon(): Function2<Composer, Int, Unit> {
        return backIcon
    }

    fun getRefreshIcon(): Function2<Composer, Int, Unit> {
        return refreshIcon
    }

    /**
     * Returns the same label instance on every call, so the slot lambda stays identical across
     * recompositions.
     */
    fun getSelectAllFilesLabel(): Function3<RowScope, Composer, Int, Unit> {
        return selectAllFilesLabel
    }
}
