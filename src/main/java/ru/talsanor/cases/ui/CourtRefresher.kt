/*
 * No-argument callback that hands the bound case's id to the view model's court refresh.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.CaseRecord

internal class CourtRefresher(
    private val vm: TalsanorViewModel,
    private val record: CaseRecord,
    private val state: ScreenState
) : () -> Unit {
    override fun invoke() {
        vm.refreshCourt(record.id, state.workspaceKey)
    }
}
