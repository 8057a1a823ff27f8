/*
 * Drives the guest workspace through MainActivity under Robolectric, one test per record job:
 * cases, hearings, events, case links, custom fields, profile settings, calendar and history. Each
 * test seeds records through the view model's repository call. It then clicks and types on Compose
 * nodes found by test tag or text, and waits on the view model's state and route rather than on
 * the screen alone. Helpers share one pattern: scroll a lazy list until the tagged node is
 * composed, act on it, and wait until saving has ended before the next step.
 */
package ru.talsanor.cases.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.talsanor.cases.MainActivity
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.ProceedingChoice
import ru.talsanor.cases.domain.ProceedingType
import ru.talsanor.cases.domain.ScheduleRules
import ru.talsanor.cases.domain.SourceUpdateMode
import ru.talsanor.cases.domain.WorkStatus
import java.time.LocalDate

// The record jobs (cases, hearings, events, links, fields, profile, calendar, history) in the
// guest workspace, each done through its page from MainActivity.
@RunWith(RobolectricTestRunner::class)
class RecordsJobsTest {
    /**
     * Built with an empty map, unlike the sync tests, which pass one email and password pair; no
     * test here signs in.
     */
    private val cabinet = CabinetRule(emptyMap())

    /**
     * Not registered as a rule by itself: it runs only as the innermost link of the chain, so the
     * activity is launched after the outer rules have set up.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(RoomServiceRule()).around(cabinet).around(rule)

    /**
     * Looked up anew on each use from the activity's store, so it returns the view model instance
     * the screens use.
     */
    private val vm get() = ViewModelProvider(rule.activity)[TalsanorViewModel::class.java]
    /**
     * The stored records as the state flow last emitted them; a save shows here only after that
     * emission.
     */
    private val snapshot get() = vm.state.value.snapshot

    // Also waits for the running save to end, so the next action is not dropped.
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000) { check() && !vm.state.value.saving }

    /**
     * A non-blank owner id is needed because every seeded record is built with it.
     */
    private fun ready() = waitFor { vm.state.value.let { !it.loading && it.snapshot.ownerId.isNotBlank() } }

    // Writes through the workspace's own repository, as the editors do.
    private fun seed(action: suspend (LocalRepository) -> Unit) {
        // Waits for the loaded workspace so that its key and owner are known before the save
        // starts.
        ready()
        // Runs on the UI thread with the route "home" and the current workspace key; the action
        // receives the repository, and its calls are suspending.
        rule.runOnUiThread { vm.saveThen("home", vm.state.value.workspaceKey, action) }
        waitFor { !vm.state.value.saving }
        // A failed seed fails here with its error instead of later as a timeout on a missing node.
        assertEquals(null, vm.state.value.error)
    }

    private fun seedCase(title: String, status: WorkStatus = WorkStatus.IN_PROGRESS): CaseRecord {
        ready()
        // The id set on this built record is the one saved, so the returned record's id matches
        // the case_<id> tags on the screen.
        val case = CaseRecord(ownerId = snapshot.ownerId, title = title, workStatus = status)
        seed { it.saveCase(case, emptyMap(), ProceedingChoice.AUTO) }
        return case
    }

    private fun openCase(case: CaseRecord) {
        rule.onNodeWithTag("tab_cases").performClick()
        // The "Все" chip lists archived cases too, so a COMPLETED case can be reached.
        rule.onNodeWithText("Все").performClick()
        // The list is lazy: a card is composed, and can be clicked, only after the list has been
        // scrolled to it.
        rule.onNodeWithTag("cases_list").performScrollToNode(hasTestTag("case_${case.id}"))
        rule.onNodeWithTag("case_${case.id}").performClick()
        // The route check confirms the click opened this case before the test goes on.
        waitFor { vm.route.value == "case/${case.id}" }
    }

    private fun onCasePage(tag: String) {
        // Scrolls the details list first, because the tagged item may be off screen and not yet
        // composed.
        rule.onNodeWithTag("case_details_list").performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performClick()
    }

    // Scrolls the case page to the item, opening its section first when it is closed.
    private fun reveal(toggle: String, item: String) {
        val list = rule.onNodeWithTag("case_details_list")
        // performScrollToNode throws when no node in the list matches, which is taken to mean the
        // section is closed. Clicking the toggle on an open section would close it, so the toggle
        // is clicked only after that failure.
        if (runCatching { list.performScrollToNode(hasTestTag(item)) }.isSuccess) return
        onCasePage(toggle)
        list.performScrollToNode(hasTestTag(item))
    }

    // A button inside the given card, and the confirming button of the open dialog.
    private fun inCard(tag: String, text: String): SemanticsMatcher = hasText(text) and hasAnyAncestor(hasTestTag(tag))

    /**
     * Limited to nodes inside a dialog, because the card behind the dialog can hold a button with
     * the same text.
     */
    private fun confirm(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun choose(current: String, option: String) {
        // Opens the dropdown by its shown value; the option is then tapped by its text.
        rule.onNodeWithText(current).performScrollTo().performClick()
        rule.onNodeWithText(option).performClick()
    }

    // Job 7: title, number, court from the bundled catalog, a party and a custom value; then an edit.
    // A phone-sized window: in Robolectric's 320x470 default the suggestions under the focused
    // court field stay outside the editor's visible area and a tap misses them.
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun caseIsCreatedAndEdited() {
        ready()
        // A custom field is seeded first, so the case editor shows a text input labeled "Договор"
        // whose value is checked after the save.
        val field = FieldDefinition(ownerId = snapshot.ownerId, label = "Договор")
        seed { it.saveDefinition(field) }
        rule.onNodeWithTag("tab_cases").performClick()
        rule.onNodeWithTag("add").performClick()
        rule.onNodeWithTag("case_title").performTextInput("Поставка угля")
        rule.onNodeWithTag("case_number").performTextInput("А40-12345/2026")
        rule.onNodeWithTag("court_name").performScrollTo().performTextInput("суд города Москвы")
        // Court suggestions appear some time after typing, not at once, so the test waits until
        // the option node exists.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("court_name_option_asgm")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("court_name_option_asgm").performScrollTo().performClick()
        // hasSetTextAction picks the editable field and not a plain label with the same text.
        rule.onNode(hasText("Истцы") and hasSetTextAction()).performScrollTo().performTextInput("ООО «Ромашка»")
        rule.onNode(hasText("Договор") and hasSetTextAction()).performScrollTo().performTextInput("№ 7 от 01.02.2026")
        rule.onNodeWithTag("case_save").performClick()
        // Saving leads to the new case's page; the wait also needs the case in the snapshot before
        // it is read.
        waitFor { vm.route.value.startsWith("case/") && snapshot.cases.isNotEmpty() }
        val saved = snapshot.cases.single()
        // The picked option replaces the typed fragment with the catalog's full court name.
        assertEquals("Арбитражный суд города Москвы", saved.court)
        assertEquals(listOf("ООО «Ромашка»"), saved.plaintiffs)
        // No proceeding type is chosen in the form, yet ECONOMIC is expected after the save.
        assertEquals(ProceedingType.ECONOMIC, saved.proceedingType)
        // Custom values are read per scope and record id, then keyed by definition id.
        assertEquals(FieldValueData.Text("№ 7 от 01.02.2026"), snapshot.valuesFor(FieldScope.CASE, saved.id)[field.id])

        rule.onNodeWithTag("edit_case").performClick()
        rule.onNodeWithTag("case_title").performTextReplacement("Поставка угля и кокса")
        rule.onNodeWithTag("case_save").performClick()
        // Two checks: the new title is stored, and the editor returned to the same case's page.
        waitFor { snapshot.cases.single().title == "Поставка угля и кокса" && vm.route.value == "case/${saved.id}" }
    }

    // Job 8: to the archive and back from the case menu, then deleted after the confirmation.
    @Test
    fun caseIsArchivedReturnedAndDeleted() {
        val case = seedCase("Аренда склада")
        openCase(case)
        // "ещё" opens the case menu; it is opened again before each action.
        rule.onNodeWithText("ещё").performClick()
        rule.onNodeWithText("В архив").performClick()
        // Archiving is checked as the COMPLETED status.
        waitFor { snapshot.cases.single().workStatus == WorkStatus.COMPLETED }
        rule.onNodeWithText("ещё").performClick()
        rule.onNodeWithText("Вернуть в работу").performClick()
        // Returning is checked only as any status other than COMPLETED.
        waitFor { snapshot.cases.single().workStatus != WorkStatus.COMPLETED }
        rule.onNodeWithText("ещё").performClick()
        rule.onNodeWithText("Удалить").performClick()
        // Deletion asks first; this proves the dialog opened before its button is pressed.
        rule.onNodeWithText("Удалить дело?").assertExists()
        confirm("Удалить")
        // Deleted cases stay in the snapshot with the deleted flag, so the check is that no
        // undeleted case is left. The page must also be back at home.
        waitFor { snapshot.cases.none { !it.deleted } && vm.route.value == "home" }
    }

    // Job 9: the search box and the active / archive / all chips of the cases page.
    @Test
    fun casesAreSearchedAndFiltered() {
        val active = seedCase("Поставка угля")
        val done = seedCase("Аренда склада", WorkStatus.COMPLETED)
        rule.onNodeWithTag("tab_cases").performClick()
        // The default filter shows only active cases: one, the in-progress case.
        shows(1, active)
        rule.onNodeWithText("Архив").performClick()
        shows(1, done)
        rule.onNodeWithText("Все").performClick()
        // With "Все" both cases are counted.
        shows(2, active)
        // The search box is an item of the cases list, so it has to be scrolled into view.
        rule.onNodeWithTag("cases_list").performScrollToNode(hasTestTag("search"))
        rule.onNodeWithTag("search").performTextInput("склад")
        // "склад" matches only the second title; the search applies on top of the "Все" chip.
        shows(1, done)
    }

    // The count line of the cases page, and the card of one listed case.
    private fun shows(count: Int, case: CaseRecord) {
        // The count line must read exactly "Дел: " followed by the number.
        rule.onNodeWithText("Дел: $count").assertExists()
        // Fails when the case's card is not in the list, which is how the listed case is asserted.
        rule.onNodeWithTag("cases_list").performScrollToNode(hasTestTag("case_${case.id}"))
    }

    // Job 10 (adding and cancelling: GuestCaseFlowTest): moving a hearing earlier asks first; then delete.
    @Test
    fun hearingMovedEarlierAsksAndIsDeleted() {
        val case = seedCase("Поставка угля")
        // Ten and five days ahead, in ISO form; the edit moves the hearing five days earlier.
        val later = LocalDate.now().plusDays(10).toString()
        val earlier = LocalDate.now().plusDays(5).toString()
        val hearing = HearingRecord(ownerId = case.ownerId, caseId = case.id, schedule = ScheduleRules.manual(later, "10:30", "Europe/Moscow"))
        seed { it.saveHearing(hearing) }
        openCase(case)
        reveal("case_hearings_toggle", "hearing_${hearing.id}")
        rule.onNode(inCard("hearing_${hearing.id}", "Редактировать")).performClick()
        rule.onNodeWithTag("hearing_date").performTextReplacement(earlier)
        rule.onNodeWithTag("hearing_save").performClick()
        // Moving the date earlier brings up a confirmation before the save goes through.
        rule.onNodeWithText("Подтвердите важное изменение").assertExists()
        rule.onNodeWithText("Подтвердить").performClick()
        // Stored dates are compared as ISO strings, the same form they were built in.
        waitFor { snapshot.hearings.single().schedule.localDate == earlier && vm.route.value.startsWith("case/") }

        // Revealed again because the case page is rebuilt after the editor; reveal opens the
        // section only when it is closed.
        reveal("case_hearings_toggle", "hearing_${hearing.id}")
        rule.onNode(inCard("hearing_${hearing.id}", "Удалить")).performClick()
        rule.onNodeWithText("Удалить запись?").assertExists()
        confirm("Удалить")
        // Soft deletion again: no hearing may be left without the deleted flag.
        waitFor { snapshot.hearings.none { !it.deleted } }
    }

    // Job 11 (adding: GuestCaseFlowTest): an event is renamed from its card, then deleted.
    @Test
    fun eventIsEditedAndDeleted() {
        val case = seedCase("Поставка угля")
        // The event has a date three days ahead and no time.
        val event = CaseEventRecord(ownerId = case.ownerId, caseId = case.id, title = "Отзыв на иск", schedule = ScheduleRules.manual(LocalDate.now().plusDays(3).toString(), null, "Europe/Moscow"))
        seed { it.saveEvent(event) }
        openCase(case)
        reveal("case_events_toggle", "event_${event.id}")
        rule.onNode(inCard("event_${event.id}", "Редактировать")).performClick()
        rule.onNodeWithTag("event_title").performTextReplacement("Возражения на отзыв")
        rule.onNodeWithTag("event_save").performClick()
        // Waits for the renamed title and for the return to a case page.
        waitFor { snapshot.events.single().title == "Возражения на отзыв" && vm.route.value.startsWith("case/") }

        reveal("case_events_toggle", "event_${event.id}")
        rule.onNode(inCard("event_${event.id}", "Удалить")).performClick()
        confirm("Удалить")
        // The same soft-deletion check as for hearings.
        waitFor { snapshot.events.none { !it.deleted } }
    }

    // Job 12: link from the search, open the related case, come back, unlink.
    @Test
    fun relatedCaseIsLinkedOpenedAndUnlinked() {
        val first = seedCase("Поставка угля")
        val second = seedCase("Аренда склада")
        openCase(first)
        // The link search sits in the related-cases section of the first case.
        reveal("case_related_toggle", "related_case_search")
        rule.onNodeWithTag("related_case_search").performTextInput("склад")
        // The second case shows up as a search result with an add button tagged by its id.
        rule.onNodeWithTag("related_add_${second.id}").performScrollTo().performClick()
        // The link counts as made once any undeleted link is stored.
        waitFor { snapshot.caseLinks.any { !it.deleted } }
        reveal("case_related_toggle", "related_open_${second.id}")
        rule.onNodeWithTag("related_open_${second.id}").performClick()
        waitFor { vm.route.value == "case/${second.id}" }
        // The back button, found by its content description, must lead to the case the link was
        // opened from.
        rule.onNodeWithContentDescription("К предыдущему делу").performClick()
        waitFor { vm.route.value == "case/${first.id}" }
        reveal("case_related_toggle", "related_remove_${second.id}")
        rule.onNodeWithTag("related_remove_${second.id}").performClick()
        // Removal needs a second tap on the confirming button.
        rule.onNodeWithTag("related_confirm_remove").performClick()
        waitFor { snapshot.caseLinks.none { !it.deleted } }
    }

    // Job 14: a hearing field is made on the fields page, filled on a hearing, renamed, then hidden.
    @Test
    fun fieldIsCreatedFilledAndHidden() {
        val case = seedCase("Поставка угля")
        val hearing = HearingRecord(ownerId = case.ownerId, caseId = case.id, schedule = ScheduleRules.manual(LocalDate.now().plusDays(10).toString(), "10:30", "Europe/Moscow"))
        seed { it.saveHearing(hearing) }
        rule.onNodeWithTag("tab_profile").performClick()
        // The fields page is reached from an entry in the profile list.
        rule.onNodeWithTag("profile_list").performScrollToNode(hasTestTag("tab_fields"))
        rule.onNodeWithTag("tab_fields").performClick()
        rule.onNodeWithTag("add").performClick()
        rule.onNodeWithTag("field_name").performTextInput("Зал")
        // The scope starts as CASE in the form and is switched to HEARING, both found by their
        // labels.
        choose(FieldScope.CASE.label, FieldScope.HEARING.label)
        rule.onNodeWithTag("field_save").performClick()
        waitFor { snapshot.definitions.any { it.label == "Зал" } && vm.route.value == "home" }
        // single holds because no other definition was seeded in this test.
        val field = snapshot.definitions.single()
        assertEquals(FieldScope.HEARING, field.scope)

        // Opens the hearing editor by route, skipping the case page.
        rule.runOnUiThread { vm.navigate("hearing-edit/${case.id}/${hearing.id}") }
        // The new field shows in the hearing editor as a text input labeled with its name.
        rule.onNode(hasText("Зал") and hasSetTextAction()).performScrollTo().performTextInput("401")
        rule.onNodeWithTag("hearing_save").performClick()
        // The value is stored under the hearing scope and the hearing's id, and the editor then
        // returns to the case page.
        waitFor { snapshot.valuesFor(FieldScope.HEARING, hearing.id)[field.id] == FieldValueData.Text("401") && vm.route.value == "case/${case.id}" }

        // Switches to tab index 2, where the field's row is expected next.
        rule.runOnUiThread { vm.chooseTab(2) }
        rule.onNodeWithTag("field_${field.id}").performClick()
        rule.onNodeWithTag("field_name").performTextReplacement("Зал суда")
        rule.onNodeWithTag("field_save").performClick()
        waitFor { snapshot.definitions.single().label == "Зал суда" && vm.route.value == "home" }
        rule.onNodeWithTag("field_${field.id}").performClick()
        // The button labeled "Удалить" opens a dialog confirmed with "Скрыть"; the definition
        // stays stored and is only marked hidden.
        rule.onNodeWithText("Удалить").performScrollTo().performClick()
        confirm("Скрыть")
        waitFor { snapshot.definitions.single().hidden }
    }

    // Job 15: the profile's default time zone and court update mode.
    @Test
    fun profileSavesZoneAndUpdateMode() {
        ready()
        rule.onNodeWithTag("tab_profile").performClick()
        rule.onNodeWithTag("profile_list").performScrollToNode(hasTestTag("edit_timezone"))
        rule.onNodeWithTag("edit_timezone").performClick()
        // The zone is typed as an IANA id, replacing the old text.
        rule.onNodeWithTag("profile_zone").performTextReplacement("Asia/Yekaterinburg")
        choose(SourceUpdateMode.AUTO.label, SourceUpdateMode.MANUAL.label)
        rule.onNodeWithTag("profile_save").performClick()
        waitFor { snapshot.profile.defaultTimezone == "Asia/Yekaterinburg" }
        // Asserted only after the wait has seen the zone stored by the same save.
        assertEquals(SourceUpdateMode.MANUAL, snapshot.profile.sourceUpdateMode)
    }

    // Job 16 (a day showing its hearing: PagesTest): hearings only, search, today.
    @Test
    fun calendarFiltersSearchesAndReturnsToToday() {
        val case = seedCase("Поставка угля")
        val other = seedCase("Аренда склада")
        // All three entries fall on today, so today's day view lists them together.
        val today = LocalDate.now().toString()
        val hearing = HearingRecord(ownerId = case.ownerId, caseId = case.id, schedule = ScheduleRules.manual(today, "10:30", "Europe/Moscow"))
        val otherHearing = HearingRecord(ownerId = case.ownerId, caseId = other.id, schedule = ScheduleRules.manual(today, "12:00", "Europe/Moscow"))
        val event = CaseEventRecord(ownerId = case.ownerId, caseId = case.id, title = "Отзыв на иск", schedule = ScheduleRules.manual(today, null, "Europe/Moscow"))
        seed {
            it.saveHearing(hearing)
            it.saveHearing(otherHearing)
            it.saveEvent(event)
        }
        rule.onNodeWithTag("tab_calendar").performClick()
        // Picks a day in the same month, so its cell is on the shown grid: day 1 moves to day 2,
        // day 15 to day 14.
        val anotherDay = LocalDate.now().let { if (it.dayOfMonth == 1) it.plusDays(1) else it.minusDays(1) }
        rule.onNodeWithTag("calendar_day_$anotherDay").performClick()
        // The today button must bring the selection back, checked by the event showing again.
        rule.onNodeWithTag("calendar_today").performClick()
        calendar("calendar_entry_${event.id}")
        // Hearings only hides events, so the event must be gone while the hearing stays.
        calendar("calendar_only_hearings").performClick()
        calendar("calendar_entry_${hearing.id}")
        rule.onNodeWithTag("calendar_entry_${event.id}").assertDoesNotExist()
        // Clicked again to turn the filter off before searching.
        calendar("calendar_only_hearings").performClick()
        // "склад" matches the second case's title, so only that case's hearing stays.
        calendar("calendar_search").performTextInput("склад")
        calendar("calendar_entry_${otherHearing.id}")
        rule.onNodeWithTag("calendar_entry_${hearing.id}").assertDoesNotExist()
    }

    /**
     * Scrolls the lazy calendar list to the tag, then returns a fresh interaction for the node so
     * callers can click it or type into it.
     */
    private fun calendar(tag: String) = rule.onNodeWithTag("calendar_list").performScrollToNode(hasTestTag(tag)).let { rule.onNodeWithTag(tag) }

    // Job 17: the case's history card lists the creation and the edit.
    @Test
    fun historyCardShowsTheSaves() {
        val case = seedCase("Поставка угля")
        // Reads the stored case back from the repository's first snapshot and saves it with a new
        // title, which gives a second history entry.
        seed { it.saveCase(it.snapshots.first().cases.single().copy(title = "Поставка кокса"), emptyMap(), ProceedingChoice.AUTO) }
        openCase(case)
        // Opens the history section by its toggle.
        onCasePage("case_history_toggle")
        // Both entries must be found; performScrollToNode fails when no node has the text.
        rule.onNodeWithTag("case_details_list").performScrollToNode(hasText("Изменено дело"))
        rule.onNodeWithText("Изменено дело").assertExists()
        rule.onNodeWithTag("case_details_list").performScrollToNode(hasText("Создано дело"))
    }
}
