package ru.talsanor.cases.ui

internal class DecideProposalHandler(
    private val vm: TalsanorViewModel,
    private val proposal: SourceProposalUi,
    private val state: ScreenState
) : (ProposalChoice) -> Unit {
    /**
     * workspaceKey is read from state when invoked, not when constructed.
     */
    override fun invoke(action: ProposalChoice) {
        vm.decideProposal(proposal, action, state.workspaceKey)
    }
}
