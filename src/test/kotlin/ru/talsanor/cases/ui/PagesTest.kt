/*
 * Opens pages from their tabs in MainActivity under Robolectric: the calendar day, the changes
 * page with its conflicts, court matches, proposals and applied updates, the enforcement register
 * and the reminder panel. Records are placed through seed, which writes through the current
 * workspace's repository, so a test fills only the editors it checks. Tests on the changes page
 * first call signIn, which waits for the foreground loop's first sync. refreshCourt then chains a
 * push, a court request and a pull; its callers wait for the pull's outcome themselves.
 */
package ru.talsanor.cases.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.talsanor.cases.MainActivity
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.EnforcementRequirement
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.ProceedingChoice
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.ScheduleRules
import ru.talsanor.cases.domain.SourceUpdateMode
import java.time.LocalDate

// The missing pages, each opened from its tab in the running app: the guest workspace, and for
// the changes page (conflicts, court matches and proposals, applied updates) an account on the
// cabinet stand-in.
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val cabinet = CabinetRule(mapOf(EMAIL to PASSWORD))

    /**
     * Not a rule on its own; the chain applies it innermost, after the binder and the stub.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(RoomServiceRule()).around(cabinet).around(rule)

    private val vm get() = ViewModelProvider(rule.activity)[TalsanorViewModel::class.java]

    /**
     * A non-blank owner id shows a workspace snapshot has loaded and the workspace key is set.
     */
    private fun ready() {
        rule.waitUntil(10_000) { vm.state.value.let { !it.loading && it.snapshot.ownerId.isNotBlank() } }
    }

    // Writes through the workspace's own repository, as the editors do.
    private fun seed(action: suspend (LocalRepository) -> Unit) {
        // Calls ready first, so saveThen gets a real workspace key.
        ready()
        rule.runOnUiThread { vm.saveThen("home", vm.state.value.workspaceKey, action) }
        // The wait ends when saving is off, and a non-null error then fails the test here instead
        // of in a later wait.
        rule.waitUntil(10_000) { !vm.state.value.saving }
        assertEquals(null, vm.state.value.error)
    }

    /**
     * Takes the owner from the current snapshot, so it must run after ready or signIn; after
     * sign-in the owner is the account's.
     */
    private fun case(title: String) = CaseRecord(ownerId = vm.state.value.snapshot.ownerId, title = title)

    @Test
    fun calendarDayShowsTheHearing() {
        ready()
        val today = LocalDate.now().toString()
        val case = case("Поставка угля")
        // A manual schedule for today at 10:30 puts the hearing on today's cell, whose tag ends
        // with the same ISO date.
        val hearing = HearingRecord(ownerId = case.ownerId, caseId = case.id, schedule = ScheduleRules.manual(today, "10:30", "Europe/Moscow"))
        seed {
            it.saveCase(case, emptyMap(), ProceedingChoice.AUTO)
            it.saveHearing(hearing)
        }
        rule.onNodeWithTag("tab_calendar").performClick()
        rule.onNodeWithTag("calendar_day_$today").performClick()
        rule.onNodeWithTag("calendar_list").performScrollToNode(hasTestTag("calendar_entry_${hearing.id}"))
        rule.onNodeWithText("Поставка угля").assertExists()
        // Opening a calendar entry leads to its case's page.
        rule.onNodeWithTag("calendar_open_${hearing.id}").performClick()
        rule.waitForIdle()
        assertEquals("case/${case.id}", vm.route.value)
    }

    private fun signIn() {
        ready()
        rule.runOnUiThread { vm.login(LOGIN_PAGE_SERVER, EMAIL, PASSWORD, true) }
        rule.waitUntil(30_000) { vm.state.value.let { it.workspaceKey.startsWith("account:") && !it.loading && it.snapshot.ownerId.isNotBlank() } }
        // The foreground loop's first sync ends before the test's own, so no later pull brings the
        // cabinet's changes in out of turn.
        rule.waitUntil(60_000) { vm.state.value.sync.let { it.lastSuccessAtMillis != null && !it.running } }
    }

    @Test
    fun conflictIsResolvedFromTheChangesPage() {
        signIn()
        val case = case("Первое название")
        seed { it.saveCase(case, emptyMap(), ProceedingChoice.AUTO) }
        rule.runOnUiThread { vm.synchronize() }
        // Zero pending operations with no run going means the case has reached the server, so the
        // cabinet's rename below targets a case it already holds.
        rule.waitUntil(60_000) { vm.state.value.let { it.snapshot.syncSummary.pendingCount == 0 && !it.sync.running } }
        // The web cabinet renames the case while the phone renames it too.
        CabinetClient(LOGIN_PAGE_SERVER, EMAIL, PASSWORD).patchCaseTitle(case.id, "Название из кабинета")
        // Reads the repository's latest snapshot with first(), then renames the same case on the
        // phone, so both sides have now changed its title.
        seed { it.saveCase(it.snapshots.first().cases.single { item -> item.id == case.id }.copy(title = "Название с телефона"), emptyMap(), ProceedingChoice.AUTO) }
        rule.runOnUiThread { vm.synchronize() }
        // The pull finds the conflict first; the push's edit_conflict then replaces it at a new
        // revision, so the page is read once the run has ended.
        rule.waitUntil(60_000) { vm.state.value.sync.let { sync -> !sync.running && sync.conflicts.any { it.entityId == case.id } } }
        rule.waitForIdle()
        // The conflict's operation id is part of the tag of each resolution button.
        val conflict = vm.state.value.sync.conflicts.single { it.entityId == case.id }

        rule.onNodeWithTag("tab_changes").performClick()
        rule.onNodeWithTag("sync_list").performScrollToNode(hasTestTag("conflict_keep_server_${conflict.operationId}"))
        rule.onNodeWithTag("conflict_keep_server_${conflict.operationId}").performClick()

        // Keeping the server's version must clear the conflict and leave the cabinet's title on
        // the case.
        rule.waitUntil(30_000) {
            vm.state.value.let { state -> state.sync.conflicts.none { it.entityId == case.id } && state.snapshot.cases.single { it.id == case.id }.title == "Название из кабинета" }
        }
    }

    @Test
    fun courtMatchAndProposalAreDecidedOnTheChangesPageWhichListsTheAppliedUpdate() {
        signIn()
        // Manual mode is saved before the case exists, so every court refresh below runs under it.
        seed { it.saveProfile(it.snapshots.first().profile.copy(sourceUpdateMode = SourceUpdateMode.MANUAL)) }
        val case = case("Дело для сверки").copy(sourceUrl = CARD_URL)
        seed { it.saveCase(case, emptyMap(), ProceedingChoice.AUTO) }
        refreshCourt(case.id)
        // The card has two hearings the case lacks; the first is added as new.
        rule.waitUntil(60_000) { vm.state.value.sync.matches.count { it.caseId == case.id && it.canResolve } == 2 }
        val match = vm.state.value.sync.matches.first { it.caseId == case.id }
        rule.onNodeWithTag("tab_changes").performClick()
        rule.onNodeWithTag("sync_list").performScrollToNode(hasTestTag("source_match_new_${match.id}"))
        // pressWhenEnabled waits out any run that disables the page's buttons.
        rule.pressWhenEnabled("source_match_new_${match.id}")
        rule.onNodeWithTag("source_match_confirm").performClick()
        rule.waitUntil(30_000) { vm.state.value.snapshot.hearings.any { it.caseId == case.id } }
        // The hearing came from the court site, so the page lists it among the applied updates.
        val hearing = vm.state.value.snapshot.hearings.single { it.caseId == case.id }
        rule.waitUntil(30_000) { appliedSourceHistory(vm.state.value.snapshot).any { it.entityId == hearing.id } }
        val applied = appliedSourceHistory(vm.state.value.snapshot).first { it.entityId == hearing.id }
        // The scroll fails if the applied update has no row on the page.
        rule.onNodeWithTag("sync_list").performScrollToNode(hasTestTag("applied_source_${applied.id}"))

        // A phone edit that the court site contradicts comes back as a proposal.
        seed { it.saveHearing(hearing.copy(place = "Зал на телефоне")) }
        // A second refresh after the phone's place edit, so the court data now disagrees with the
        // phone.
        refreshCourt(case.id)
        rule.waitUntil(60_000) { vm.state.value.sync.proposals.any { it.hearingId == hearing.id } }
        val proposal = vm.state.value.sync.proposals.single { it.hearingId == hearing.id }
        rule.onNodeWithTag("sync_list").performScrollToNode(hasTestTag("proposal_defer_${proposal.id}"))
        // The proposal shows the phone's place as the old value and the court's as the new one.
        rule.onNodeWithText("Было: Зал на телефоне").assertExists()
        rule.onNodeWithText("Стало: зал 5012").assertExists()
        // A deferred proposal stays on the page, without a second "Отложить".
        rule.pressWhenEnabled("proposal_defer_${proposal.id}")
        // The proposal must be deferred with no action pending before the defer button is checked
        // for absence.
        rule.waitUntil(30_000) { vm.state.value.sync.proposals.any { it.id == proposal.id && it.deferred && !it.pendingAction } }
        rule.onNodeWithTag("proposal_defer_${proposal.id}").assertDoesNotExist()
        rule.pressWhenEnabled("proposal_accept_${proposal.id}")
        // Accepting writes the court's place into the hearing.
        rule.waitUntil(30_000) { vm.state.value.snapshot.hearings.single { it.id == hearing.id }.place == "зал 5012" }
    }

    // Sends the phone's changes, asks the court site, then pulls what the cabinet made of it.
    private fun refreshCourt(caseId: String) {
        // Pushes the phone's changes first and waits until none are pending, so the court request
        // sees the current case.
        rule.runOnUiThread { vm.synchronize() }
        rule.waitUntil(60_000) { vm.state.value.let { it.snapshot.syncSummary.pendingCount == 0 && !it.sync.running } }
        // Null before any request, so the first one counts as new.
        val before = vm.state.value.sync.courtUpdates[caseId]?.requestId
        rule.runOnUiThread { vm.refreshCourt(caseId) }
        // The "== true" turns a missing entry into false; the wait ends on a new request id that
        // is no longer active.
        rule.waitUntil(30_000) { vm.state.value.sync.courtUpdates[caseId]?.let { it.requestId != before && !it.active } == true }
        // This pull is not awaited here; each caller waits for the result it needs.
        rule.runOnUiThread { vm.synchronize() }
    }

    @Test
    fun enforcementIsAddedFromTheRegister() {
        ready()
        val case = case("Взыскание долга")
        seed { it.saveCase(case, emptyMap(), ProceedingChoice.AUTO) }
        rule.onNodeWithTag("tab_enforcement").performClick()
        rule.onNodeWithTag("enforcement_add").performClick()
        // The case chooser lists cases by title.
        rule.onNodeWithText("Взыскание долга").performClick()
        rule.onNodeWithTag("enforcement_number").performTextInput("12345/26/77001-ИП")
        // A non-property requirement needs no amount.
        rule.onNodeWithText("Имущественное").performScrollTo().performClick()
        rule.onNodeWithText("Неимущественное").performClick()
        rule.onNodeWithTag("enforcement_save").performClick()
        rule.waitUntil(10_000) { vm.state.value.snapshot.enforcements.isNotEmpty() }
        val saved = vm.state.value.snapshot.enforcements.single()
        assertEquals(case.id, saved.caseId)
        assertEquals(EnforcementRequirement.NON_PROPERTY, saved.requirementType)
        // Choosing tab 5 must show the register again, since the next checks look for the saved
        // row there.
        rule.runOnUiThread { vm.chooseTab(5) }
        rule.onNodeWithTag("enforcement_${saved.id}").assertExists()
        rule.onNodeWithText("12345/26/77001-ИП").assertExists()
    }

    @Test
    fun reminderRuleIsSavedFromThePanel() {
        ready()
        rule.onNodeWithTag("tab_profile").performClick()
        rule.onNodeWithTag("profile_list").performScrollToNode(hasTestTag("open_reminders"))
        rule.onNodeWithTag("open_reminders").performClick()
        // The offset button's tag carries the offset in seconds.
        rule.onNodeWithTag("reminder_offset_604800").performScrollTo().performClick()
        // Ends on either the rule or an error, so a failed save shows up in the next assertion
        // instead of as a timeout.
        rule.waitUntil(10_000) { vm.state.value.snapshot.reminderRules.any { 604_800 in it.offsetsSeconds } || vm.state.value.error != null }
        assertEquals(null, vm.state.value.error)
        val saved = vm.state.value.snapshot.reminderRules.single()
        assertEquals(ReminderScope.OWNER, saved.scope)
        // The saved rule must hold the chosen offset first, followed by the others in descending
        // order.
        assertEquals(listOf(604_800, 86_400, 3_600, 900), saved.offsetsSeconds)
    }

    private companion object {
        const val EMAIL = "lawyer@example.ru"
        const val PASSWORD = "correct-horse"
        // The server LoginPage names; the system property sends it to the stand-in.
        const val LOGIN_PAGE_SERVER = "https://auth.example"
        const val CARD_URL = "https://kad.arbitr.ru/Card/5f0c2b1e-8a7d-4c3e-9b2a-1d4e6f8a9c0b"
    }
}
