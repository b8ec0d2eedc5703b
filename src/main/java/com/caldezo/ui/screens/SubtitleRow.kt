/*
 * Draws one clickable subtitle row with a focus border, a bold release line over a small language
 * line, and a divider under it.
 */
package com.caldezo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldezo.data.SubSourceSubtitle
import com.caldezo.ui.tvFocusBorder

/** One SubSource subtitle: its release names, then language (and HI when hearing-impaired). */
@Composable
fun SubtitleRow(sub: SubSourceSubtitle, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .tvFocusBorder()
            .padding(vertical = 12.dp),
    ) {
        Column {
            // A null or empty release list joins to an empty string, so the row falls back to the
            // id. Releases [A, B] show as "A, B", and no releases with id 42 show as "#42".
            Text(
                text = sub.releaseInfo.orEmpty().joinToString(", ").ifBlank { "#${sub.subtitleId}" },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = if (sub.hearingImpaired) "${sub.language} · HI" else sub.language,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    // The divider sits outside the Row, so it is not part of the click or focus target.
    HorizontalDivider()
}
