/*
 * Runs the syncing jobs through MainActivity under Robolectric: a hearing reminder from alarm to
 * notification to the hearing page, sending pending cases by the button and by the background
 * worker, and filling a new case from a court card. The chain is the same as in the records tests,
 * but the cabinet gets one email and password pair, which signIn passes to the view model's login.
 * Waits are long because sign-in and syncing run off the UI thread, and platform effects are read
 * through Robolectric shadows and the WorkManager test driver.
 */
package ru.talsanor.cases.ui

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.talsanor.cases.MainActivity
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.ProceedingChoice
import ru.talsanor.cases.domain.ReminderRuleRecord
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.ScheduleRules
import java.time.LocalDate

// Reminders, the sync button and the court card, each from MainActivity as the program joins them.
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    /**
     * Holds the only credentials that signIn uses.
     */
    private val cabinet = CabinetRule(mapOf(EMAIL to PASSWORD))

    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(RoomServiceRule()).around(cabinet).around(rule)

    private val vm get() = ViewModelProvider(rule.activity)[TalsanorViewModel::class.java]
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Besides loading, this waits for bridgeAttached; the guest owner id must exist before records
     * are built.
     */
    private fun ready() {
        rule.waitUntil(10_000) { vm.state.value.let { it.bridgeAttached && !it.loading && it.snapshot.ownerId.isNotBlank() } }
    }

    private fun signIn() {
        ready()
        // Runs login on the UI thread with the server, the cabinet's credentials and true.
        rule.runOnUiThread { vm.login(LOGIN_PAGE_SERVER, EMAIL, PASSWORD, true) }
        // An account workspace key marks the switch away from the guest workspace, and the loaded
        // account snapshot must also carry an owner.
        rule.waitUntil(30_000) { vm.state.value.let { it.workspaceKey.startsWith("account:") && !it.loading && it.snapshot.ownerId.isNotBlank() } }
    }

    @Test
    fun hearingSavedInTheAppSetsItsAlarmAndItsNotificationLeadsToTheHearing() {
        ready()
        // The guest owner id goes into all three records.
        val owner = vm.state.value.snapshot.ownerId
        val case = CaseRecord(ownerId = owner, title = "Иванов против Петрова")
        val hearing = HearingRecord(ownerId = owner, caseId = case.id, schedule = ScheduleRules.manual(LocalDate.now().plusDays(3).toString(), "10:00", "Europe/Moscow"))
        rule.runOnUiThread {
            vm.saveThen("home", vm.state.value.workspaceKey) {
                it.saveCase(case, emptyMap(), ProceedingChoice.AUTO)
                it.saveHearing(hearing)
                // One offset of 3600 seconds, so one alarm an hour before the hearing.
                it.saveReminderRule(ReminderRuleRecord(ownerId = owner, scope = ReminderScope.HEARING, targetId = hearing.id, offsetsSeconds = listOf(3600)))
            }
        }
        rule.waitUntil(10_000) { !vm.state.value.saving }
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Scheduling follows the save, so it is awaited; exactly one alarm must exist.
        rule.waitUntil(10_000) { alarms.scheduledAlarms.size == 1 }
        val alarm = alarms.scheduledAlarms.single()
        // Expected trigger is the hearing instant minus 3 600 000 ms: a 10:00 Moscow hearing gives
        // an alarm at 09:00 Moscow time.
        assertEquals(ScheduleRules.instant(hearing.schedule)!!.toEpochMilli() - 3_600_000L, alarm.triggerAtMs)

        // The alarm's broadcast goes through ReminderReceiver, which posts on its own thread.
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        alarms.fireAlarm(alarm)
        // Polls up to 100 rounds of idling the main looper and sleeping 20 ms, about two seconds
        // at most; once a notification exists the remaining rounds do nothing.
        repeat(100) {
            if (notifications.allNotifications.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        // Tapping the notification starts MainActivity with the open intent, which leads to the hearing.
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        // The notification's pending intent must target MainActivity.
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // The app swaps a handled intent for a plain one; the scenario knows its activity by the launch intent, given back at the end.
        val launch = rule.activity.intent
        // Delivers the saved intent to the running activity as a new intent, on the activity's
        // thread.
        rule.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
        // The route must change to the hearing's page, which then shows its case title.
        rule.waitUntil(10_000) { vm.route.value == "hearing/${hearing.id}" }
        rule.onNodeWithText("Иванов против Петрова").assertExists()
        rule.runOnUiThread { rule.activity.intent = launch }
    }

    @Test
    fun syncButtonAndBackgroundWorkerSendThePendingCases() {
        signIn()
        // The foreground loop syncs once on sign-in; later saves wait for the button or the worker.
        rule.waitUntil(30_000) { vm.state.value.sync.let { !it.running && it.lastSuccessAtMillis != null } }
        rule.runOnUiThread {
            vm.saveThen("home", vm.state.value.workspaceKey) { it.saveCase(CaseRecord(ownerId = vm.state.value.snapshot.ownerId, title = "Дело для отправки"), emptyMap(), ProceedingChoice.AUTO) }
        }
        // The new case is the only unsent change.
        rule.waitUntil(10_000) { vm.state.value.sync.pendingCount == 1 }
        rule.onNodeWithTag("tab_changes").performClick()
        // The changes tab shows the pending count once it recomposes.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Ожидает отправки: 1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("sync_now").performClick()
        // The sync started by the button must end with nothing pending.
        rule.waitUntil(30_000) { vm.state.value.sync.let { !it.running && it.pendingCount == 0 } }
        // The review line must then read zero.
        rule.onNodeWithText("Изменения требуют проверки · 0").assertExists()

        // A save also queues the background sync, which WorkManager runs once the network is there.
        rule.runOnUiThread {
            vm.saveThen("home", vm.state.value.workspaceKey) { it.saveCase(CaseRecord(ownerId = vm.state.value.snapshot.ownerId, title = "Дело для фоновой отправки"), emptyMap(), ProceedingChoice.AUTO) }
        }
        rule.waitUntil(10_000) { vm.state.value.sync.pendingCount == 1 }
        // The test driver is non-null only when WorkManager was set up for tests; otherwise the !!
        // fails.
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Marks the constraints met for each work queued under the unique name, which lets
        // WorkManager run it.
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("talsanor-mobile-sync").get().forEach { driver.setAllConstraintsMet(it.id) }
        rule.waitUntil(30_000) { vm.state.value.sync.pendingCount == 0 }
    }

    @Test
    fun courtCardFillsTheNewCaseItsDraftIsRecoveredAndItsCalendarImported() {
        signIn()
        rule.onNodeWithTag("tab_cases").performClick()
        rule.onNodeWithTag("add").performClick()
        // Lets the navigation to the new case editor settle before the route is read.
        rule.waitForIdle()
        // The new case's id is whatever follows "case-edit/" in the route.
        val id = vm.route.value.removePrefix("case-edit/")
        rule.onNodeWithTag("case_source_url").performTextInput(CARD_URL)
        rule.onNodeWithTag("case_fill_source").performClick()
        // The preview is keyed by the case id and must be ready before the title is checked.
        rule.waitUntil(30_000) { vm.state.value.sync.courtPreviews[id]?.ready == true }
        rule.onNodeWithTag("case_title").assertTextContains(CARD_TITLE)

        // The draft is kept with the preview request and offered again from the cases list.
        rule.waitUntil(10_000) { vm.state.value.snapshot.courtRequests.any { it.caseId == id && it.draftJson?.contains(CARD_TITLE) == true } }
        // Leaves the editor by route without saving, so the draft survives only with the preview
        // request.
        rule.runOnUiThread { vm.navigate("home") }
        // The resume entry for this case is tagged by its id.
        rule.onNodeWithTag("resume_court_$id").performScrollTo().performClick()
        rule.onNodeWithTag("case_title").assertTextContains(CARD_TITLE)
        rule.onNodeWithTag("case_save").performClick()
        // The saved case must carry the number taken from the card.
        rule.waitUntil(10_000) { vm.state.value.snapshot.cases.any { it.id == id && it.number == "А40-123456/2026" } }

        // The calendar is imported once the case stands in the cabinet.
        rule.waitUntil(60_000) {
            // Looks for a hearing of this case. When there is none and no sync is running, it
            // starts one, so syncing repeats until the import shows up or 60 seconds pass.
            vm.state.value.snapshot.hearings.any { it.caseId == id }.also { found ->
                if (!found && !vm.state.value.sync.running) rule.runOnUiThread { vm.synchronize() }
            }
        }
    }

    /**
     * The email and password match the cabinet's map; the card URL and title are what the
     * court-card test types in and expects back.
     */
    private companion object {
        const val EMAIL = "lawyer@example.ru"
        const val PASSWORD = "correct-horse"
        const val LOGIN_PAGE_SERVER = "https://auth.example"
        const val CARD_URL = "https://kad.arbitr.ru/Card/5f0c2b1e-8a7d-4c3e-9b2a-1d4e6f8a9c0b"
        const val CARD_TITLE = "ООО «Северный ветер» к АО «Речной порт» о взыскании задолженности"
    }
}
