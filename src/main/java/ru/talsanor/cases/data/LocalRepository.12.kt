package ru.talsanor.cases.data

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import ru.talsanor.cases.domain.ReminderRuleRecord
import ru.talsanor.cases.domain.ReminderRuleRules
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

internal class LocalRepository(private val context: Context, debugSeed: Boolean = false) : AutoCloseable {
    private val security = LocalMediaSecurity(context)
    private val database = run {
        val passphrase = security.databasePassphrase()
        val factory = SupportOpenHelperFactory(passphrase)
        passphrase.fill(0)
        Room.databaseBuilder(context.appContext, LocalDatabase::class.java, "lawcase.db").openHelperFactory(factory).addMigrations(MIGRATION_1_2, MIGRATION_2_3).build()
    }
    private val dao = database.dao()
    private val syncStore = syncClient?.let { LocalSyncStore(context.appContext, database, dao, it) }

    suspend fun saveReminderRule(record: ReminderRuleRecord): ReminderRuleRecord {
        val owner = currentOwner()
        return database.withTransaction {
            val before = previous(owner, record.id, "reminder_rule", record.revision, record.ownerId, record.deleted)
            val normalized = ReminderRuleRules.normalize(record)
            val target = normalized.targetId?.let { live(owner, it, if (normalized.scope == ReminderScope.CASE) "case" else "hearing") }
            // A hearing target also needs its parent case live; a hearing without a parent fails
            // here.
            target?.takeIf { it.kind == "hearing" }?.let { live(owner, requireNotNull(it.parentId), "case") }
            // Only one live rule per scope and target; the rule's own id is skipped so re-saving
            // it passes.
            val duplicate = dao.records(owner).filter { it.kind == "reminder_rule" && !it.deleted && it.id != record.id }.map(RecordCodec::reminderRule).any { it.scope == record.scope && it.targetId == record.targetId }
            if (duplicate) throw ValidationException("Для этой области уже есть правило. Измените существующее")
            val payload = RecordCodec.payload(normalized)
            // An unchanged payload returns the stored rule as is: no revision bump, history entry
            // or sync item.
            if (before?.payload == payload) return@withTransaction RecordCodec.reminderRule(before)
            // The revision grows by one from the stored row, so a first save gets revision 1.
            val row = RecordEntity(owner, record.id, "reminder_rule", normalized.targetId, (before?.revision ?: 0L) + 1L, false, payload)
            val operation = newId()
            // The row, its history and its sync item share one transaction, so a failure leaves
            // none of them written.
            dao.putRecord(row)
            history(owner, row, before, "Изменены напоминания", operation)
            syncStore?.enqueue(row.kind, row.id, row.parentId, before, row, operation)
            RecordCodec.reminderRule(row)
        }.also { pendingChanged() }
    }

    suspend fun disableReminderRule(id: String, expectedRevision: Long): ReminderRuleRecord {
        val owner = currentOwner()
        val row = live(owner, id, "reminder_rule")
        // A stale revision fails here, before any write.
        if (row.revision != expectedRevision) throw StaleRevisionException()
        return saveReminderRule(RecordCodec.reminderRule(row).copy(enabled = false))
    }

}
