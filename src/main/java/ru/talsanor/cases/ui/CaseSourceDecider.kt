/*
 * Function object that forwards each action string, together with its bound item, to the view
 * model.
 */
package ru.talsanor.cases.ui

internal class CaseSourceDecider(
    private val vm: TalsanorViewModel,
    private val item: SourceCaseReviewUi,
    private val state: ScreenState
) : (String) -> Unit {
    override fun invoke(action: String) {
        vm.decideCaseSourceReview(item, action, state.workspaceKey)
    }
}
