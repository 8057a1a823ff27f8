/*
 * Immutable record linking an item from sourceOwnerId, by sourceId, to targetId under ownerId,
 * with a fingerprint and import time.
 */
package ru.talsanor.cases.data

data class GuestImportEntity(
    val ownerId: String,
    val sourceOwnerId: String,
    val kind: String,
    val sourceId: String,
    val targetId: String,
    val sourceFingerprint: String,
    val importedAtMillis: Long,
)
