/*
 * Shows folder prefixes in a lazy list as clickable, focus-bordered cards. Clicking one moves the
 * shared currentPath state one level down through childPrefix, so code that reads that state sees
 * the folder opened.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldezo.ui.tvFocusBorder
import com.caldezo.util.childPrefix

/**
 * Draws the prefix at an index as a clickable card; clicks go to a PrefixClick built from that
 * entry and currentPath.
 */
class PrefixItemContent(
    private val items: List<String>,
    private val currentPath: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val folder = items[index]
        // Keyed on the state holder and the folder, the click object is reused across
        // recompositions and rebuilt only when either changes. It reads currentPath when clicked,
        // not when built, so it acts on the path shown at that moment.
        val onClick = remember(currentPath, folder) { PrefixClick(folder, currentPath) }
        Card(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .clickable(onClick = onClick)
                .tvFocusBorder(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) { FolderRowContent(folder) }
    }
}

/**
 * Opens [folder] one level below the path held in [currentPath].
 */
internal class PrefixClick(
    private val folder: String,
    private val currentPath: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Assigning the MutableState makes Compose recompose every reader of currentPath.
        currentPath.value = childPrefix(currentPath.value, folder)
    }
}

@Composable
internal fun FolderRowContent(folder: String) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription leaves the icon out of accessibility; the bold folder text
        // next to it carries the name.
        Icon(Icons.Default.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(folder, modifier = Modifier.padding(start = 12.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
    }
}
