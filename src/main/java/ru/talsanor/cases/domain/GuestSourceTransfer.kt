/*
 * Holds one owner's event bindings.
 */
package ru.talsanor.cases.domain

class GuestSourceTransfer(
    val ownerId: String,
    bindings: List<GuestEventTransferBinding>
) {
    /**
     * toList copies, so later edits to the caller's list are not seen.
     */
    val bindings: List<GuestEventTransferBinding> = bindings.toList()
}
