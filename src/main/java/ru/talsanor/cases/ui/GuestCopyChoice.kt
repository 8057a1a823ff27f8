/*
 * Immutable module-internal value grouping a binding, a deduplicated id set, a fingerprint and a
 * workspace key.
 */
package ru.talsanor.cases.ui

internal data class GuestCopyChoice(
    val binding: String,
    val ids: Set<String>,
    val fingerprint: String,
    val workspaceKey: String
)
