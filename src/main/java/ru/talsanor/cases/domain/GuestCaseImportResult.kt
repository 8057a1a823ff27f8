/*
 * Import outcome: maps of copied case and link ids, plus the ids of cases already imported.
 */
package ru.talsanor.cases.domain

data class GuestCaseImportResult(
    val copiedCaseIds: Map<String, String>,
    val alreadyImportedCaseIds: Set<String>,
    val copiedLinkIds: Map<String, String> = emptyMap(),
)
