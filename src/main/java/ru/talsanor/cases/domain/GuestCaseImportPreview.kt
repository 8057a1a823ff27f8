/*
 * Bundles the candidate import cases with their source owner id and fingerprint.
 */
package ru.talsanor.cases.domain

data class GuestCaseImportPreview(
    val sourceOwnerId: String,
    val sourceFingerprint: String,
    val cases: List<GuestCaseImportItem>,
)
