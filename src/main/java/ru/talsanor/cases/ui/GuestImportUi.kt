/*
 * Immutable state snapshot whose defaults give workspace key "guest", an empty case list, every
 * Boolean flag false, and null error and message.
 */
package ru.talsanor.cases.ui

/**
 * Every property is read-only, so updates produce a new instance through copy.
 */
data class GuestImportUi(
    val workspaceKey: String = "guest",
    val sourceFingerprint: String = "",
    val cases: List<GuestCaseUi> = emptyList(),
    val ready: Boolean = false,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val prompt: Boolean = false
)
