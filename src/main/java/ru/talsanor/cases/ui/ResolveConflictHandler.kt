package ru.talsanor.cases.ui

internal class ResolveConflictHandler(
    private val vm: TalsanorViewModel,
    private val conflict: SyncConflictUi,
    private val state: ScreenState
) : (Boolean) -> Unit {
    /**
     * workspaceKey is read from state when invoked, not when constructed.
     */
    override fun invoke(keepLocal: Boolean) {
        vm.resolveConflict(conflict, keepLocal, state.workspaceKey)
    }
}
