package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.CaseRecord

/**
 * Navigates to the case route built from the captured record's id.
 */
private class CaseRecordOpenAction(private val vm: TalsanorViewModel, private val record: CaseRecord) : () -> Unit {
    override fun invoke() {
        vm.navigate("case/${record.id}")
    }
}
