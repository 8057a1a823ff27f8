package ru.talsanor.cases.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The workspace navigation bar: tab items with their labels, change badge and
// symbols. Narrow screens with enlarged fonts get short labels and other weights.
@Composable
private fun WorkspaceNavigation(tab: Int, changes: Int, onSelect: (Int) -> Unit) {
    BoxWithConstraints {
        // Compact mode needs both conditions: a narrow screen at normal font size, or large fonts
        // on a wide screen, keep full labels and normal weights.
        val compact = maxWidth < 360.dp && LocalDensity.current.fontScale > 1.1f
        NavigationBar {
            Row(Modifier.fillMaxWidth()) {
                // Tabs in display order; tab 3 also stays selected while tab 2 is open.
                for (index in listOf(0, 1, 5, 4, 3)) {
                    val (title, key, symbol) = workspaceTabs[index]
                    // Only tabs 0 and 5 get shortened labels. Other titles fit, or wrap onto the
                    // second allowed line.
                    val label = if (compact) {
                        when (index) {
                            0 -> "Даты"
                            5 -> "Исполн."
                            else -> title
                        }
                    } else {
                        title
                    }
                    // Weights are relative shares of the bar. In compact mode, in display order
                    // 27, 24, 42, 51, 40 sum to 184, so tab 4 gets 51/184, about 28% of the width.
                    val weight = if (compact) {
                        when (index) {
                            0 -> 27f
                            1 -> 24f
                            4 -> 51f
                            5 -> 42f
                            else -> 40f
                        }
                    } else {
                        when (index) {
                            0 -> 39f
                            1 -> 24f
                            4 -> 42f
                            5 -> 43f
                            else -> 31f
                        }
                    }
                    // This Row takes the weight in the bar's Row and supplies the RowScope that
                    // NavigationBarItem requires.
                    Row(Modifier.weight(weight)) {
                        NavigationBarItem(
                            selected = tab == index || index == 3 && tab == 2,
                            onClick = { onSelect(index) },
                            icon = {
                                BadgedBox(
                                    badge = {
                                        if (index == 4 && changes > 0) {
                                            // The badge shows only on tab 4 and only for a
                                            // positive count. Counts above 99 are capped in the
                                            // text, so 150 shows as "99+".
                                            Badge {
                                                Text(
                                                    if (changes > 99) "99+" else changes.toString(),
                                                    modifier = Modifier.testTag("changes_count")
                                                )
                                            }
                                        }
                                    }
                                ) {
                                    if (symbol != null) {
                                        AppSymbol(symbol)
                                    } else {
                                        // A tab with no symbol gets a 24dp outlined box with "!"
                                        // so the icon slot stays filled.
                                        Box(
                                            Modifier
                                                .size(24.dp)
                                                .border(1.8.dp, LocalContentColor.current, RoundedCornerShape(6.dp)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text("!", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            },
                            modifier = Modifier
                                .testTag("tab_$key")
                                .semantics {
                                    // The spoken description for tab 4 carries the exact count,
                                    // even when the badge shows "99+". Other tabs use the full
                                    // title, even when compact mode shortens the visible label.
                                    contentDescription =
                                        if (index == 4) "Изменения. Требуют проверки: $changes" else title
                                },
                            label = {
                                Text(
                                    label,
                                    modifier = Modifier.fillMaxWidth().testTag("tab_label_$key"),
                                    textAlign = TextAlign.Center,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 0.sp)
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}
