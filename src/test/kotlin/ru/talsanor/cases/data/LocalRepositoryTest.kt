/*
 * Exercises LocalRepository on the Robolectric application context. Each write goes through a
 * save, hide or delete call and is then checked by waiting on the snapshots flow until the
 * expected state appears. The first test covers a guest repository from initialize to close,
 * including revision checks. The second covers an account repository whose saves enter a sync
 * outbox. The third moves guest cases into an account after a preview. Each test builds its own
 * repositories and closes them at the end.
 */
package ru.talsanor.cases.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.EnforcementRecord
import ru.talsanor.cases.domain.EnforcementRequirement
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.ReminderRuleRecord
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.newId

@RunWith(RobolectricTestRunner::class)
class LocalRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Cabinet origin that the account repositories are bound to through forAccount.
     */
    private val server = "https://cabinet.example"

    /**
     * Waits for the first snapshot that passes check instead of reading a single value, so a
     * snapshot emitted before a write is not taken; after 10 s withTimeout throws
     * TimeoutCancellationException and the test fails rather than hangs.
     */
    private suspend fun LocalRepository.seen(check: (AppSnapshot) -> Boolean): AppSnapshot =
        withTimeout(10_000) { snapshots.first(check) }

    @Test
    fun recordsAreSavedEditedAndDeletedThroughSnapshots() = runBlocking {
        val repository = LocalRepository(context)
        repository.initialize()
        // The definition's id keys the custom value stored with the case on the next line, and
        // saved.fieldValues must later hold exactly that one value.
        val definition = repository.saveDefinition(FieldDefinition(scope = FieldScope.CASE, label = "Клиент"))
        val case = repository.saveCase(CaseRecord(title = "Дело о поставке"), mapOf(definition.id to FieldValueData.Text("ООО Ромашка")))
        val other = repository.saveCase(CaseRecord(title = "Встречное дело"))
        val hearing = repository.saveHearing(HearingRecord(caseId = case.id, schedule = Schedule(localDate = "2027-01-15")))
        repository.saveEvent(CaseEventRecord(caseId = case.id, title = "Иск подан", schedule = Schedule(localDate = "2026-12-01")))
        repository.saveEnforcement(EnforcementRecord(caseId = case.id, requirementType = EnforcementRequirement.NON_PROPERTY))
        // The link and the reminder rule both point at case, so deleting it later must take the
        // link out of the snapshot too.
        repository.saveCaseLink(case.id, other.id)
        repository.saveReminderRule(ReminderRuleRecord(scope = ReminderScope.CASE, targetId = case.id))
        // seen { true } takes whatever snapshot comes first, only to get a profile to copy.
        val profile = repository.seen { true }.profile
        repository.saveProfile(profile.copy(defaultTimezone = "Europe/Moscow"))

        // The profile is the last write, so waiting for its timezone and then asserting on that
        // same snapshot expects every earlier save to be present already.
        val saved = repository.seen { it.profile.defaultTimezone == "Europe/Moscow" }
        assertEquals(setOf(case.id, other.id), saved.cases.map { it.id }.toSet())
        assertEquals(listOf(hearing.id), saved.hearings.map { it.id })
        assertEquals(listOf("Иск подан"), saved.events.map { it.title })
        assertEquals(1, saved.enforcements.size)
        assertEquals(1, saved.caseLinks.size)
        assertEquals(listOf(case.id), saved.reminderRules.map { it.targetId })
        assertEquals(listOf(FieldValueData.Text("ООО Ромашка")), saved.fieldValues.map { it.value })
        // Only non-emptiness of the history is checked, not its entries.
        assertTrue(saved.history.isNotEmpty())

        // One edit on the freshly saved case gives revision 2, so each accepted saveCase raises
        // the revision by one here.
        val edited = repository.saveCase(case.copy(title = "Дело о поставке угля"))
        assertEquals(2L, edited.revision)
        // A draft read before the edit carries the old revision and is refused.
        val stale = runCatching { repository.saveCase(case.copy(title = "Старый черновик")) }
        assertTrue(stale.exceptionOrNull() is StaleRevisionException)

        // Hiding needs the definition's current revision as well; the definition stays in
        // snapshots with hidden set, as checked below.
        repository.hideDefinition(definition.id, definition.revision)
        // Deletion uses edited.revision, because case.revision is one behind after the edit.
        repository.deleteCase(edited.id, edited.revision)
        // Waits until the deleted case leaves the list; the hearing, event, enforcement and link
        // that referred to it must be gone in that same snapshot.
        val after = repository.seen { snapshot -> snapshot.cases.none { it.id == case.id } }
        assertTrue(after.definitions.single().hidden)
        assertTrue(after.hearings.isEmpty() && after.events.isEmpty() && after.enforcements.isEmpty())
        assertTrue(after.caseLinks.isEmpty())
        repository.close()
    }

    @Test
    fun accountRepositoryQueuesOutboxAndBootstrapIsInvalidated() = runBlocking {
        var notified = 0
        // onPendingChanged only counts calls; one saveCase must produce exactly one.
        val repository = LocalRepository.forAccount(context, server, newId(), onPendingChanged = { notified++ })
        val case = repository.saveCase(CaseRecord(title = "Дело аккаунта"))
        // For an account repository the outbox entries are part of the snapshot, so the test waits
        // for them there.
        val snapshot = repository.seen { it.syncEntries.isNotEmpty() }
        assertTrue(snapshot.syncEntries.any { it.entityId == case.id })
        assertTrue(snapshot.syncSummary.pendingCount > 0)
        assertEquals(1, notified)

        // An empty bootstrap carrying a cursor and a generation is enough to clear needsBootstrap;
        // invalidateSyncCursor then sets it again.
        repository.applyBootstrap(emptyList(), "cursor-1", "generation-1")
        assertFalse(repository.needsBootstrap())
        repository.invalidateSyncCursor()
        assertTrue(repository.needsBootstrap())
        repository.close()
    }

    @Test
    fun guestCasesArePreviewedAndCopiedIntoTheAccount() = runBlocking {
        val guest = LocalRepository(context)
        val case = guest.saveCase(CaseRecord(title = "Гостевое дело", number = "А40-1/2026"))
        guest.saveHearing(HearingRecord(caseId = case.id, schedule = Schedule(localDate = "2027-02-01")))
        guest.saveEvent(CaseEventRecord(caseId = case.id, title = "Подано", schedule = Schedule(localDate = "2026-11-01")))
        // The source snapshot is captured only after both child records appear, because the
        // preview counts them from this value rather than from the guest repository.
        val source = guest.seen { it.hearings.isNotEmpty() && it.events.isNotEmpty() }
        val account = LocalRepository.forAccount(context, server, newId())

        // previewGuestCases reports per case how many hearings and events would come along and
        // whether the case is already in the account.
        val preview = account.previewGuestCases(source)
        val item = preview.cases.single()
        assertEquals(1, item.hearingCount)
        assertEquals(1, item.eventCount)
        assertFalse(item.alreadyImported)

        // The fingerprint from the preview goes back with the selection; the account id of the
        // copy is looked up through copiedCaseIds rather than reusing case.id.
        val result = account.copyGuestCases(source, setOf(case.id), preview.sourceFingerprint)
        val copiedId = result.copiedCaseIds.getValue(case.id)
        val copied = account.seen { snapshot -> snapshot.cases.any { it.id == copiedId } }
        assertEquals("Гостевое дело", copied.cases.single().title)
        assertEquals(1, copied.hearings.size)
        assertEquals(1, copied.events.size)
        // A second preview of the same source now marks the case as already imported.
        assertTrue(account.previewGuestCases(source).cases.single().alreadyImported)
        guest.close()
        account.close()
    }
}
