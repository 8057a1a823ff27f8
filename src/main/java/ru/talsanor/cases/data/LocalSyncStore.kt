package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.SyncAccount
import ru.talsanor.cases.domain.SyncSummary
import ru.talsanor.cases.domain.ValidationException

class LocalSyncStore(
    private val db: LocalDatabase,
    private val dao: LocalDao,
    private val account: SyncAccount,
    private val clock: () -> Long
) {
    private val owner = account.ownerId
    private val terminal = setOf("applied", "resolved", "cancelled")
    private val rejectedCaseSourceCodes = setOf(
        "source_details_proposal_changed",
        "source_details_proposal_stale",
        "source_link_changed"
    )

    suspend fun initialize() {
        val current = dao.syncMeta(owner)
        // A database bound to another origin is refused, never rebound.
        if (current != null && current.origin != account.origin) throw ValidationException("Локальная база относится к другому серверу")
        if (current == null) dao.putSyncMeta(SyncMetaEntity(owner, account.origin))
        // Cancel case-source decisions that the server already rejected with a matching code
        var migratedConflicts = false
        dao.outbox(owner).filter { it.status == "conflict" && it.error in rejectedCaseSourceCodes }.forEach { row ->
            val result = row.resultJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return@forEach
            if (SyncCodec.text(result, "code") == row.error && isCaseSourceDecision(row)) {
                cancelRejectedCaseSourceDecision(row, requireNotNull(row.error), requireNotNull(row.resultJson))
                migratedConflicts = true
            }
        }
        // Revision is bumped once however many rows were cancelled. This also clears the stored
        // error.
        if (migratedConflicts) touch()
        rebuild(true)
    }

    private suspend fun touch(error: String? = null, success: Boolean = false) {
        // Sync metadata must already exist, which initialize guarantees.
        val current = requireNotNull(dao.syncMeta(owner))
        // Every call increments revision. lastSyncedAtMillis changes only on success.
        dao.putSyncMeta(current.copy(lastSyncedAtMillis = if (success) clock() else current.lastSyncedAtMillis, error = error, revision = current.revision + 1))
    }

    suspend fun summary(): SyncSummary {
        val meta = dao.syncMeta(owner)
        val rows = dao.outbox(owner)
        // Pending outbox means every row not applied, resolved or cancelled.
        return SyncSummary(true, meta?.bootstrapped == true, rows.count { it.status !in terminal }, dao.conflicts(owner).count { it.status == "pending" }, meta?.lastSyncedAtMillis, meta?.error)
    }
}
