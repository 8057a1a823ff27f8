package ru.talsanor.cases.data

import androidx.room.withTransaction
import ru.talsanor.cases.domain.CaseLinkRecord
import ru.talsanor.cases.domain.CaseLinkRules
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

class LocalRepository(
    internal val database: LocalDatabase,
    internal val dao: LocalDao = database.dao(),
    private val syncStore: LocalSyncStore? = null,
) : AutoCloseable {
    // Resolves the owner, checks both linked cases for remote deletion, reuses an
    // existing link or stores a new one, and then records the change.
    suspend fun saveCaseLink(caseAId: String, caseBId: String): CaseLinkRecord {
        val owner = currentOwner()
        // Normalize before the transaction so the duplicate check compares ids in the same form
        // the stored links use.
        val link = CaseLinkRules.normalize(CaseLinkRecord(owner = owner, caseAId = caseAId, caseBId = caseBId))
        val saved = database.withTransaction {
            live(owner, link.caseAId, "case")
            live(owner, link.caseBId, "case")
            listOf(link.caseAId, link.caseBId).forEach { linkedId ->
                val linkedRemote = dao.shadow(owner, "case", linkedId)
                if (linkedRemote?.deleted == true) {
                    throw ValidationException("Связанное дело удалено на сервере")
                }
            }
            // An existing live link with the same ids is returned as is, with no new row, history
            // entry or sync entry.
            dao.records(owner).filter { it.kind == "case_link" && !it.deleted }.map { RecordCodec.caseLink(it) }
                .firstOrNull { it.caseAId == link.caseAId && it.caseBId == link.caseBId }?.let { return@withTransaction it }
            val row = RecordEntity(owner, link.id, "case_link", null, 1, false, RecordCodec.payload(link))
            // The same operation id ties the history entry to the sync entry.
            val operation = newId()
            dao.putRecord(row)
            history(owner, row, null, "Установлена связь дел", operation)
            syncStore?.enqueue(row.kind, row.id, null, null, row, operation)
            RecordCodec.caseLink(row)
        }
        // This runs after the commit, including when an existing link was reused.
        pendingChanged()
        return saved
    }
}
