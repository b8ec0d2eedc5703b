/*
 * Renders one media search result as a clickable row in a lazy list. On tap, the row runs a
 * MediaSelectAction built from the repository, the coroutine scope and the shared states for
 * selection, loading, subtitle results and error. The row shows the title above a line with the
 * type and year, followed by a divider.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldezo.data.SubSourceMedia
import com.caldezo.data.SubSourceRepository
import com.caldezo.data.SubSourceSubtitle

import kotlinx.coroutines.CoroutineScope

import java.util.Locale

internal class SubSourceMediaItemContent(
    private val items: List<SubSourceMedia>,
    private val coroutineScope: CoroutineScope,
    private val repository: SubSourceRepository,
    private val selectedMedia: MutableState<SubSourceMedia?>,
    private val loading: MutableState<Boolean>,
    private val subtitleResults: MutableState<List<SubSourceSubtitle>>,
    private val error: MutableState<String?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Selecting a media entry loads its subtitle list
        val onClick: () -> Unit = remember(coroutineScope, repository, item) {
            // The action is rebuilt only when the scope, repository or item changes. The
            // MutableState holders are not keys, so replacing one with a new holder would leave
            // the old one captured.
            MediaSelectAction(item, coroutineScope, selectedMedia, repository, loading, subtitleResults, error)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 12.dp),
        ) {
            Column {
                Text(
                    text = item.title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Locale.ROOT keeps the uppercasing independent of the device locale. For example,
                // type "movie" with year 2010 gives "MOVIE 2010", and a null year leaves "MOVIE ".
                Text(
                    text = "${item.type.uppercase(Locale.ROOT)} ${item.releaseYear ?: ""}",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The divider comes after the row, so every item, including the last, ends with a line.
        HorizontalDivider()
    }
}
