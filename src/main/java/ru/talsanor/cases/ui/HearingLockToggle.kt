/*
 * Callback that passes a field and its lock flag, along with the bound automation, to the view
 * model's hearing lock setter.
 */
package ru.talsanor.cases.ui

internal class HearingLockToggle(
    private val vm: TalsanorViewModel,
    private val automation: HearingAutomationUi,
    private val state: ScreenState
) : (AutomationFieldUi, Boolean) -> Unit {
    override fun invoke(field: AutomationFieldUi, locked: Boolean) {
        vm.setHearingLock(automation, field, locked, state.workspaceKey)
    }
}
