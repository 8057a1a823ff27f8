package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.displaySchedule
import ru.talsanor.cases.domain.scheduleClarification

/**
 * Card body for one hearing as a composable function object; caseRecord and deleteTarget only feed
 * the action buttons.
 */
private class HearingCardContent(
    private val hearing: HearingRecord,
    private val state: ScreenState,
    private val snapshot: AppSnapshot,
    private val vm: TalsanorViewModel,
    private val caseRecord: CaseRecord,
    private val deleteTarget: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text(displaySchedule(hearing.schedule), style = MaterialTheme.typography.titleMedium)
            // The clarification line appears only when scheduleClarification returns non-null.
            scheduleClarification(hearing.schedule)?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(hearing.status.label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            RecordSyncLabel(state, hearing.id)
            // Blank text fields are skipped, so a sparse hearing shows no empty labels or rows.
            if (hearing.court.isNotBlank()) Text(hearing.court)
            if (hearing.instance.isNotBlank()) Text(hearing.instance, style = MaterialTheme.typography.bodyMedium)
            if (hearing.place.isNotBlank()) ValueBlock("Место", hearing.place)
            if (hearing.resultText.isNotBlank()) ValueBlock("Результат", hearing.resultText)
            if (hearing.notes.isNotBlank()) ValueBlock("Примечания", hearing.notes)
            ReadCustomValues(snapshot, FieldScope.HEARING, hearing.id)
            // Automation controls appear only for hearings that have an entry in
            // state.sync.hearingAutomation.
            state.sync.hearingAutomation[hearing.id]?.let { ui ->
                val running = state.sync.running
                // Keyed on vm, ui and state, so the handler is recreated only when one of them
                // changes.
                val onAction = remember(vm, ui, state) { HearingAutomationHandler(vm, ui, state) }
                HearingAutomation(ui, running, onAction)
            }
            // FlowRow lets the action buttons wrap onto further lines on narrow screens.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HearingActions(vm, caseRecord, hearing, deleteTarget)
            }
        }
    }
}
