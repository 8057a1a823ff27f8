/*
 * Card for resuming an unfinished fill from the court website. It shows the case number, the
 * preview status and a button that navigates to the edit route for the given id.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable internal fun ResumeCourtCard(ui: CourtPreviewUi, vm: TalsanorViewModel, id: String) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("Незавершённое заполнение с сайта", style = MaterialTheme.typography.titleMedium)
        // Falls back to the requested URL when the number is blank, capped at three lines with an
        // ellipsis.
        Text(ui.number.ifBlank { ui.requestedUrl }, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Text(ui.status)
        // The test tag includes the id, so each card's button can be found on its own in UI tests.
        TextButton(onClick = { vm.navigate("case-edit/$id") }, modifier = Modifier.testTag("resume_court_$id")) { Text("Продолжить проверку") }
    }
}
