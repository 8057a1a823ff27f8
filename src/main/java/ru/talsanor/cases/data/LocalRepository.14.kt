package ru.talsanor.cases.data

import androidx.room.withTransaction
import java.time.ZoneId
import ru.talsanor.cases.domain.ProfileRecord
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.newId

class LocalRepository private constructor(
    private val database: LocalDatabase,
    private val dao: LocalDao,
    private val syncStore: LocalSyncStore?,
) : AutoCloseable {
    suspend fun saveProfile(profile: ProfileRecord): ProfileRecord {
        val owner = currentOwner()
        declaredOwner(owner, profile.ownerId)
        val saved = database.withTransaction {
            val store = syncStore
            // A save is refused while a profile conflict is open. Without a sync store, this check
            // is skipped.
            if (store?.hasOpenConflict("profile", owner) == true) {
                throw ValidationException("Сначала решите конфликт профиля. Черновик остался в форме")
            }
            val before = live(owner, owner, "profile")
            // The caller must send the revision it read. Any mismatch rejects the save, even when
            // the payload is unchanged.
            if (profile.revision != before.revision) throw StaleRevisionException()
            val timezone = profile.defaultTimezone?.trim()?.takeIf { it.isNotEmpty() }
            if (timezone != null && timezone !in ZoneId.getAvailableZoneIds()) {
                throw ValidationException("Выберите действующий часовой пояс IANA")
            }
            // The owner id is always replaced with the current owner. The timezone is stored
            // trimmed, and a blank one becomes null.
            val normalized = profile.copy(ownerId = owner, defaultTimezone = timezone)
            val payload = RecordCodec.payload(normalized)
            // Unchanged payload: keep the stored revision and record no history.
            if (payload == before.payload) return@withTransaction RecordCodec.profile(before)
            val after = before.copy(revision = before.revision + 1L, payload = payload)
            // One operation id links the record write, its history entry and its sync queue entry.
            val operation = newId()
            dao.putRecord(after)
            history(owner, after, before, "Изменены настройки профиля", operation)
            store?.enqueue("profile", after.id, null, before, after, operation)
            RecordCodec.profile(after)
        }
        // This runs after the transaction returns without throwing, even when nothing changed.
        pendingChanged()
        return saved
    }

    suspend fun deleteCase(id: String, expectedRevision: Long) = delete(id, expectedRevision, "case")

    suspend fun deleteHearing(id: String, expectedRevision: Long) = delete(id, expectedRevision, "hearing")

    suspend fun deleteEvent(id: String, expectedRevision: Long) = delete(id, expectedRevision, "case_event")

    suspend fun deleteEnforcement(id: String, expectedRevision: Long) =
        delete(id, expectedRevision, "enforcement")

    suspend fun deleteEnforcementPayment(id: String, expectedRevision: Long) =
        delete(id, expectedRevision, "enforcement_payment")

}
