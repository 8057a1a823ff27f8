/*
 * Forwards each decision, putting the bound review's id and version before the caller's three
 * arguments.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.GuestCourtReview

internal class GuestCourtReviewDecider(
    private val vm: TalsanorViewModel,
    private val item: GuestCourtReview,
    private val state: ScreenState
) : (String, String?, Long?) -> Unit {
    override fun invoke(action: String, target: String?, revision: Long?) {
        // The workspace key is read from state on every call, not when the object is built.
        vm.decideGuestCourtReview(
            item.id,
            item.version,
            action,
            target,
            revision,
            state.workspaceKey
        )
    }
}
