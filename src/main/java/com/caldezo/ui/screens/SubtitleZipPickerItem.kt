/*
 * Renders one row of a lazy list of zip entry paths. Tapping the row passes the full path to
 * onPicked. The row shows only the file name, in bold when the path equals suggestedMatch. A
 * divider follows each row.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SubtitleZipPickerItem(
    private val items: List<String>,
    private val onPicked: (String) -> Unit,
    private val suggestedMatch: String?,
) {
    @Composable
fun LazyItemScope.invoke(index: Int) {
        val s = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPicked(s) }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = s.substringAfterLast('/'),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (s == suggestedMatch) FontWeight.Bold else FontWeight.Normal,
            )
        }
        HorizontalDivider()
    }
}
