package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord

private class EventActions(
    private val vm: TalsanorViewModel,
    private val caseRecord: CaseRecord,
    private val event: CaseEventRecord,
    private val deleteTarget: MutableState<String?>,
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(
        @Suppress("LocalVariableName") `$this$FlowRow`: FlowRowScope,
    ) {
        TextButton(
            onClick = remember(vm, caseRecord, event) {
                { vm.navigate("event-edit/${caseRecord.id}/${event.id}") }
            },
        ) { Text("Редактировать") }
        // The calendar button appears only when the schedule has a local date.
        event.schedule.localDate?.let {
            TextButton(
                onClick = remember(vm, event) {
                    { vm.openCalendar(event.schedule.localDate) }
                },
            ) { Text("Календарь") }
        }
        // Only marks "event/<id>" as the pending delete target; no deletion happens here.
        TextButton(
            onClick = remember(deleteTarget, event) {
                { deleteTarget.value = "event/${event.id}" }
            },
        ) { Text("Удалить") }
    }
}
