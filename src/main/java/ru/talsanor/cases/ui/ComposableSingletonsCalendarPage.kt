package ru.talsanor.cases.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each value is built once, when the object first initializes, and is then reused on every
 * recomposition. None of them captures outside state, so one shared instance serves every caller.
 */
object `ComposableSingletons$CalendarPageKt` {
    internal val `lambda$-804492017`: @Composable () -> Unit = {
        Text("Поиск по делам, заметкам и полям")
    }

    internal val `lambda$584801997`: @Composable () -> Unit = {
        AppSymbol(symbol = Symbol.Search)
    }

    /**
     * The RowScope receiver makes this fit Row-based content slots, such as a button's. A plain ()
     * -> Unit slot will not accept it.
     */
    internal val `lambda$1871047563`: @Composable RowScope.() -> Unit = {
        Text("Настроить часовой пояс")
    }

    internal val `lambda$-2034021224`: @Composable RowScope.() -> Unit = {
        Text("Сегодня")
    }

    internal val `lambda$-1408825210`: @Composable () -> Unit = {
        Text("Только заседания")
    }

    /**
     * The LazyItemScope receiver means this can only be passed as a lazy-list item body. The text
     * only describes the search; no filtering happens here.
     */
    internal val `lambda$1155282365`: @Composable LazyItemScope.() -> Unit =
        {
            Information(
                text = "Поиск по всем датам. Найдены дела, включая совпадения в истории и дополнительных полях.",
            )
        }

    internal val `lambda$670337116`: @Composable LazyItemScope.() -> Unit =
        {
            CalendarLegend()
        }

    // Calendar legend: hearings, events, finished/cancelled and today markers
    internal val `lambda$975643442`: @Composable FlowRowScope.() -> Unit =
        {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The hearing marker is a 12dp outline in the error color, not a fill. This keeps
                // it apart from the smaller filled primary square used for events.
                Box(
                    modifier = Modifier.size(12.dp).border(
                        width = 2.dp,
                        color = MaterialTheme.colorScheme.error,
                        shape = RoundedCornerShape(3.dp),
                    ),
                )
                Text(
                    text = "Заседания",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Box(
                    modifier = Modifier.size(9.dp).background(
                        color = MaterialTheme.colorScheme.primary,
                        shape = RoundedCornerShape(2.dp),
                    ),
                )
                Text(
                    text = "События",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // A flat 12 by 3 dp bar stands for finished or cancelled entries. Its label shares
                // the same onSurfaceVariant color, so the whole row reads as muted.
                Box(
                    modifier = Modifier.width(12.dp).height(3.dp).background(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        shape = RoundedCornerShape(2.dp),
                    ),
                )
                Text(
                    text = "Завершено / отменено",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // At 5dp this circle is the smallest marker in the legend. It shares the primary
                // color with the event square and differs only in shape and size.
                Box(
                    modifier = Modifier
                        .size(size = 5.dp)
                        .background(
                            color = MaterialTheme.colorScheme.primary,
                            shape = CircleShape,
                        ),
                )
                Text(
                    text = "Сегодня",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }

    internal val `lambda$1290061686`: @Composable RowScope.() -> Unit = {
        Text("Открыть запись")
    }
}
