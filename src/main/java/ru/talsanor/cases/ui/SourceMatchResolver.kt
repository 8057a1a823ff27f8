/*
 * Forwards an action and a nullable candidate for the bound source match to the view model.
 */
package ru.talsanor.cases.ui

internal class SourceMatchResolver(
    private val vm: TalsanorViewModel,
    private val item: SourceMatchUi,
    private val state: ScreenState
) : (String, SourceMatchCandidateUi?) -> Unit {
    override fun invoke(action: String, candidate: SourceMatchCandidateUi?) {
        vm.resolveSourceMatch(item, action, candidate, state.workspaceKey)
    }
}
