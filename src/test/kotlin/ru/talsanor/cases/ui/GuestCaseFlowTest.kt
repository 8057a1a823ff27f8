/*
 * Drives MainActivity under Robolectric through the case editors, using the same rule chain as the
 * other UI tests but with no previous-run step. The newCase helper creates a case through the
 * home, cases tab and editor, then reads its id from the route the save leads to. The other tests
 * build on it to add hearings and events, check validation and confirmation dialogs, and open
 * editors from the home menu. The last test seeds a case through a second cabinet client before
 * signing in.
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
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.talsanor.cases.MainActivity
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.newId

// Issue 7's jobs in the running app: in the guest workspace a case with a hearing and an event,
// made through the editors, shows both on its page and an empty required field shows its error;
// signing in on the cabinet stand-in shows the account's synced case.
@RunWith(RobolectricTestRunner::class)
class GuestCaseFlowTest {
    private val cabinet = CabinetRule(mapOf(EMAIL to PASSWORD))

    /**
     * Not a rule on its own; the chain applies it innermost, after the binder and the stub.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(RoomServiceRule()).around(cabinet).around(rule)

    private val vm get() = ViewModelProvider(rule.activity)[TalsanorViewModel::class.java]

    /**
     * Waits 10 s by default; the sign-in test passes 30 s because login and the first pull both go
     * through the stub.
     */
    private fun waitFor(timeout: Long = 10_000, check: () -> Boolean) = rule.waitUntil(timeout, check)

    // Home -> cases tab -> "+" -> case editor -> save; returns the new case id.
    private fun newCase(title: String): String {
        // Waits for a loaded snapshot before pressing tabs, since the tabs may not be drawn yet.
        waitFor { vm.state.value.let { !it.loading && it.snapshot.ownerId.isNotBlank() } }
        rule.onNodeWithTag("tab_cases").performClick()
        rule.onNodeWithTag("add").performClick()
        rule.onNodeWithTag("case_title").performTextInput(title)
        rule.onNodeWithTag("case_save").performClick()
        // Saving routes to "case/<id>", so removePrefix yields the id, e.g. "case/abc" gives
        // "abc".
        waitFor { vm.route.value.startsWith("case/") }
        return vm.route.value.removePrefix("case/")
    }

    /**
     * Rows of a lazy list exist in the tree only once scrolled into view, so the list is scrolled
     * to the tag before the click.
     */
    private fun openFromCasePage(tag: String) {
        rule.onNodeWithTag("case_details_list").performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performClick()
    }

    @Test
    fun hearingAndEventShowOnTheCasePage() {
        val caseId = newCase("Поставка угля")
        // LocalDate.toString gives the year-month-day form the date field takes; ten days ahead
        // keeps the hearing in the future.
        val date = LocalDate.now().plusDays(10).toString()

        openFromCasePage("add_hearing")
        rule.onNodeWithTag("hearing_date").performTextInput(date)
        rule.onNodeWithTag("hearing_time").performTextInput("10:30")
        // Replaces whatever the field already holds, where performTextInput would add to it.
        rule.onNodeWithTag("timezone").performTextReplacement("Europe/Moscow")
        rule.onNodeWithTag("hearing_save").performClick()
        // Waits for both the return to the case page and the stored hearing, since saving is
        // asynchronous.
        waitFor { vm.route.value == "case/$caseId" && vm.state.value.snapshot.hearings.isNotEmpty() }

        openFromCasePage("add_event")
        rule.onNodeWithTag("event_title").performTextInput("Отзыв на иск")
        rule.onNodeWithTag("event_date").performTextInput(date)
        rule.onNodeWithTag("event_save").performClick()
        waitFor { vm.route.value == "case/$caseId" && vm.state.value.snapshot.events.isNotEmpty() }

        // single() fails unless exactly one hearing and one event were saved.
        val hearing = vm.state.value.snapshot.hearings.single()
        val event = vm.state.value.snapshot.events.single()
        assertEquals(caseId, hearing.caseId)
        assertEquals(caseId, event.caseId)
        // The hearing and event rows are searched for only after their section toggles are
        // pressed.
        openFromCasePage("case_hearings_toggle")
        rule.onNodeWithTag("case_details_list").performScrollToNode(hasTestTag("hearing_${hearing.id}"))
        openFromCasePage("case_events_toggle")
        rule.onNodeWithTag("case_details_list").performScrollToNode(hasTestTag("event_${event.id}"))
        rule.onNodeWithText("Отзыв на иск").assertExists()
    }

    @Test
    fun eventWithoutDateShowsItsError() {
        val caseId = newCase("Аренда склада")
        openFromCasePage("add_event")
        rule.onNodeWithTag("event_title").performTextInput("Отзыв на иск")
        rule.onNodeWithTag("event_save").performClick()
        rule.onNodeWithText("Укажите дату события. Заседание без даты можно добавить отдельно.").assertExists()
        // A refused save keeps the event editor's route for this case, and the next line checks
        // that nothing was stored.
        assertEquals(true, vm.route.value.startsWith("event-edit/$caseId/"))
        assertEquals(emptyList<Any>(), vm.state.value.snapshot.events)
    }

    @Test
    fun hearingAddedFromTheHomeMenuOpensItsEditorInTheChosenCase() {
        val caseId = newCase("Поставка угля")
        // Returns to the home tab through the view model instead of the tab bar.
        rule.runOnUiThread { vm.chooseTab(0) }
        rule.onNodeWithTag("add").performClick()
        // The add menu picks the kind first and then the case by its title; the route must then be
        // the hearing editor inside that case.
        rule.onNodeWithText("Судебное заседание").performClick()
        rule.onNodeWithText("Поставка угля").performClick()
        rule.waitForIdle()
        assertEquals(true, vm.route.value.startsWith("hearing-edit/$caseId/"))
        rule.onNodeWithTag("hearing_date").assertExists()
    }

    @Test
    fun cancellingASavedHearingAsksFirst() {
        val caseId = newCase("Поставка угля")
        openFromCasePage("add_hearing")
        // Saves with no date or time entered, and the wait expects the hearing to be stored
        // anyway.
        rule.onNodeWithTag("hearing_save").performClick()
        waitFor { vm.route.value == "case/$caseId" && vm.state.value.snapshot.hearings.isNotEmpty() }
        val hearing = vm.state.value.snapshot.hearings.single()
        rule.onNodeWithTag("case_details_list").assertExists()
        // Opens the saved hearing's editor directly by route.
        rule.runOnUiThread { vm.navigate("hearing-edit/$caseId/${hearing.id}") }
        // The status picker shows the current status; choosing the cancelled one makes the save
        // ask for confirmation before the status is written.
        rule.onNodeWithText("Назначено").performScrollTo().performClick()
        rule.onNodeWithText("Отменено").performClick()
        rule.onNodeWithTag("hearing_save").performClick()
        rule.onNodeWithText("Подтвердить").performClick()
        waitFor { vm.state.value.snapshot.hearings.single().status == HearingStatus.CANCELLED }
    }

    @Test
    fun signingInShowsTheSyncedCase() {
        // The web cabinet, as a second client of the same account, adds a case.
        val caseId = newId().also { CabinetClient(SERVER, EMAIL, PASSWORD).createCase(it, "Дело из кабинета") }
        // The case already exists on the stub before the app is ready, so it can arrive only
        // through the account's sync.
        waitFor { vm.state.value.let { !it.loading && it.snapshot.ownerId.isNotBlank() } }
        rule.onNodeWithTag("tab_profile").performClick()
        rule.onNodeWithTag("source_account").performScrollTo().performClick()
        rule.onNodeWithTag("login_email").performTextInput(EMAIL)
        rule.onNodeWithTag("login_password").performTextInput(PASSWORD)
        rule.onNodeWithTag("login_submit").performClick()
        waitFor(30_000) { vm.state.value.let { it.workspaceKey.startsWith("account:") && it.snapshot.cases.any { case -> case.id == caseId } } }
        rule.onNodeWithTag("tab_cases").performClick()
        rule.onNodeWithTag("cases_list").performScrollToNode(hasTestTag("case_$caseId"))
        rule.onNodeWithText("Дело из кабинета").assertExists()
    }

    private companion object {
        /**
         * Must match the user map given to the stub rule.
         */
        const val EMAIL = "lawyer@example.ru"
        const val PASSWORD = "correct-horse"
        const val SERVER = "https://auth.example"
    }
}
