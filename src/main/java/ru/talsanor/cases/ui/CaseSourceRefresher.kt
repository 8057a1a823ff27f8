/*
 * No-argument callback that passes one case's id to the view model's source review refresh.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.CaseRecord

internal class CaseSourceRefresher(
    private val vm: TalsanorViewModel,
    private val record: CaseRecord,
    private val state: ScreenState
) : () -> Unit {
    override fun invoke() {
        vm.refreshCaseSourceReview(record.id, state.workspaceKey)
    }
}
