package ru.talsanor.cases.data

import android.content.Context
import androidx.room.withTransaction
import ru.talsanor.cases.domain.EnforcementPaymentRecord
import ru.talsanor.cases.domain.EnforcementRequirement
import ru.talsanor.cases.domain.EnforcementRules
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

class LocalRepository private constructor(
    context: Context,
    private val syncStore: LocalSyncStore?
) : AutoCloseable {
    private val database: LocalDatabase = LocalDatabase.get(context)
    private val dao = database.dao()

    suspend fun saveEnforcementPayment(record: EnforcementPaymentRecord): EnforcementPaymentRecord {
        val ownerId = currentOwner()
        val saved = database.withTransaction {
            val before = previous(ownerId, record.id, "enforcement_payment", record.revision, record.ownerId, record.deleted)
            val enforcement = RecordCodec.enforcement(live(ownerId, record.enforcementId, "enforcement"))
            // Only checks that the case is still live; the record itself is not needed.
            live(ownerId, enforcement.caseId, "case")
            if (enforcement.caseId != record.caseId) throw ValidationException("Выплата относится к другому делу")
            if (before != null && before.parentId != record.enforcementId) {
                throw ValidationException("Выплату нельзя перенести в другое производство")
            }
            // Only new payments are refused for a non-property requirement. Existing ones can
            // still be edited.
            if (before == null && enforcement.requirementType == EnforcementRequirement.NON_PROPERTY) {
                throw ValidationException("Для неимущественного требования новые выплаты не добавляются")
            }
            val prepared = EnforcementRules.payment(record)
            val encoded = RecordCodec.payload(prepared)
            // An unchanged payload returns the stored record as it is, so the revision, history
            // and sync queue stay untouched. pendingChanged still runs afterwards.
            if (before != null && before.payload == encoded) return@withTransaction RecordCodec.enforcementPayment(before)
            // The revision is one past the stored one, so a new payment gets 1. The saved row is
            // always marked not deleted.
            val row = RecordEntity(ownerId, record.id, "enforcement_payment", record.enforcementId, 1L + (before?.revision ?: 0L), false, encoded)
            // The same operationId ties the history entry to its sync queue item.
            val operationId = newId()
            dao.putRecord(row)
            history(
                ownerId,
                row,
                before,
                if (before == null) "Добавлена выплата" else "Изменена выплата",
                operationId
            )
            syncStore?.enqueue(row.kind, row.id, row.parentId, before, row, operationId)
            RecordCodec.enforcementPayment(row)
        }
        // This runs only after the transaction block has finished without throwing.
        pendingChanged()
        return saved
    }
}
