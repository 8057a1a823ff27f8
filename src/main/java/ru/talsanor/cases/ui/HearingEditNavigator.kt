package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.HearingRecord

internal class HearingEditNavigator(
    private val vm: TalsanorViewModel,
    private val record: CaseRecord,
    private val hearing: HearingRecord
) : () -> Unit {
    override fun invoke() {
        // The route holds the case id first and the hearing id second, so both ids are needed.
        vm.navigate("hearing-edit/${record.id}/${hearing.id}")
    }
}
