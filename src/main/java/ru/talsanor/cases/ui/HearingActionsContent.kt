package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.HearingRecord

/**
 * Builds the edit, calendar and delete buttons for one hearing. The calendar button is shown only
 * when the hearing has a date.
 */
internal class HearingActionsContent(
    private val vm: TalsanorViewModel,
    private val record: CaseRecord,
    private val hearing: HearingRecord,
    private val deleteTarget: MutableState<String?>
) : (FlowRowScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: FlowRowScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C182@17513L56,182@17502L86,184@17763L38,184@17752L67:CaseDetails.kt#2t7zq9"
        )
        // The body runs only when the changed flags call for it. Otherwise the whole group is
        // skipped.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress())
                traceEventStart(
                    1248430630,
                    changed,
                    -1,
                    "ru.talsanor.cases.ui.CaseDetails.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CaseDetails.kt:182)"
                )
            // Click handlers are remembered and only rebuilt when their captured values change.
            sourceInformationMarkerStart(composer, 1445961086, "CC(remember):CaseDetails.kt#9igjgp")
            val editChanged = composer.changedInstance(vm) or composer.changedInstance(record) or
                composer.changedInstance(hearing)
            // Remembered values are read back in call order, so the edit, calendar and delete
            // handlers must keep this sequence.
            var onEdit = composer.rememberedValue()
            if (editChanged || onEdit === Composer.Empty) {
                onEdit = HearingEditNavigator(vm, record, hearing)
                composer.updateRememberedValue(onEdit)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            TextButton(onEdit as () -> Unit, null, false, null, null, null, null, null, null, `ComposableSingletons$CaseDetailsKt`.`lambda$-2114479223`, composer, 805306368, 510)
            if (hearing.schedule.localDate != null) {
                // Each branch opens a group with its own key. This keeps the later remembered
                // slots aligned when the date appears or disappears.
                composer.startReplaceGroup(1445965460)
                sourceInformation(composer, "183@17660L45,183@17649L78")
                sourceInformationMarkerStart(composer, 1445965779, "CC(remember):CaseDetails.kt#9igjgp")
                val calendarChanged = composer.changedInstance(vm) or composer.changedInstance(hearing)
                var onCalendar = composer.rememberedValue()
                if (calendarChanged || onCalendar === Composer.Empty) {
                    onCalendar = CalendarOpener(vm, hearing)
                    composer.updateRememberedValue(onCalendar)
                }
                sourceInformationMarkerEnd(composer)
                @Suppress("UNCHECKED_CAST")
                TextButton(onCalendar as () -> Unit, null, false, null, null, null, null, null, null, `ComposableSingletons$CaseDetailsKt`.`lambda$-864498738`, composer, 805306368, 510)
            } else {
                // This empty group keeps the structure the same when there is no calendar button.
                composer.startReplaceGroup(1875331260)
            }
            // Closes whichever of the two groups was opened above.
            composer.endReplaceGroup()
            sourceInformationMarkerStart(composer, 1445969068, "CC(remember):CaseDetails.kt#9igjgp")
            // A new deleteTarget state object rebuilds the handler, so it always writes to the
            // current holder.
            val deleteChanged = composer.changed(deleteTarget) or composer.changedInstance(hearing)
            var onDelete = composer.rememberedValue()
            if (deleteChanged || onDelete === Composer.Empty) {
                onDelete = HearingDeleteRequester(hearing, deleteTarget)
                composer.updateRememberedValue(onDelete)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            TextButton(onDelete as () -> Unit, null, false, null, null, null, null, null, null, `ComposableSingletons$CaseDetailsKt`.`lambda$1117517426`, composer, 805306368, 510)
            if (isTraceInProgress())
                traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
