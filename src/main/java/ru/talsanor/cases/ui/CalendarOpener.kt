package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.HearingRecord

internal class CalendarOpener(
    private val vm: TalsanorViewModel,
    private val hearing: HearingRecord
) : () -> Unit {
    override fun invoke() {
        // localDate can be null. HearingActionsContent creates this handler only when it is not.
        vm.openCalendar(hearing.schedule.localDate)
    }
}
