/*
 * Runs MainActivity under Robolectric against a cabinet stub and checks each account flow through
 * both the screen's nodes and the view model's state. The rule chain fixes the setup order: Room's
 * service binder, then the stub with its origin property and WorkManager's test driver, then the
 * previous-run watcher, and last the activity. The app therefore starts only after everything it
 * reaches for is in place. Login, sync and revocation run asynchronously against the stub, so the
 * tests poll state with waitUntil instead of sleeping.
 */
package ru.talsanor.cases.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.talsanor.cases.MainActivity
import ru.talsanor.cases.auth.MobileSessions
import ru.talsanor.cases.auth.PreferencesCredentialStorage
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.ProceedingChoice
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.network.ApiFailure
import ru.talsanor.cases.network.JsonHttp
import ru.talsanor.cases.runtime.MobileRuntime

// The account jobs from the running app: the login page (reached from the profile's data source
// picker), guest mode, sign-out, the remembered login, the data source choice and the guest copy.
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A getter rather than a stored value, so each access returns the application of the test
     * environment running at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The stub knows one user; any other email or password is refused, which the wrong-password
     * step relies on.
     */
    private val cabinet = CabinetRule(mapOf(EMAIL to PASSWORD))

    // The remembered-login job's previous run: signed in with "remember" on before this start.
    private val previousRun = object : TestWatcher() {
        // Called when the watcher's statement starts, which in the chain is inside the stub rule
        // and outside the activity rule: the stub is up and the activity is not yet launched.
        override fun starting(description: Description) {
            if (description.methodName != "rememberedLoginIsRestoredOnTheNextStart") return
            // Stores a remembered session in the same named storage the app reads at start;
            // runBlocking is needed because starting is not a suspend function.
            runBlocking { MobileSessions(PreferencesCredentialStorage(app, "talsanor-session-vault"), JsonHttp()).login(LOGIN_PAGE_SERVER, EMAIL, PASSWORD, true, "Android") }
        }
    }

    /**
     * Not annotated as a rule on its own: the chain applies it innermost, and a second annotation
     * would launch it outside that order.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit tears the chain down in reverse, so the stub stops only after the activity has closed.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(RoomServiceRule()).around(cabinet).around(previousRun).around(rule)

    /**
     * ViewModelProvider on the activity returns the instance already held for it, so reads see the
     * same state the screen draws.
     */
    private val vm get() = ViewModelProvider(rule.activity)[TalsanorViewModel::class.java]

    // The first screen, past the spinner.
    private fun start() {
        // A non-blank owner id means a workspace snapshot has loaded; the spinner going away alone
        // is not enough.
        rule.waitUntil(10_000) { vm.state.value.let { it.bridgeAttached && !it.loading && it.snapshot.ownerId.isNotBlank() } }
        rule.onNodeWithTag("tab_profile").assertExists()
    }

    /**
     * onAllNodes with fetchSemanticsNodes yields an empty list while the tag is absent, so the
     * poll does not throw while the screen is still changing.
     */
    private fun awaitTag(tag: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitAccount() = rule.waitUntil(30_000) {
        vm.state.value.let { it.workspaceKey.startsWith("account:") && !it.loading && it.snapshot.ownerId.isNotBlank() }
    }

    private fun openLoginPage() {
        rule.onNodeWithTag("tab_profile").performClick()
        rule.onNodeWithTag("source_account").performClick()
        awaitTag("login_submit")
    }

    @Test
    fun signInFromTheLoginPage() {
        start()
        openLoginPage()
        rule.onNodeWithTag("login_submit").performClick()
        rule.onNodeWithText("Укажите email, с которым входите в веб-кабинет.").assertExists()

        rule.onNodeWithTag("login_email").performTextInput(EMAIL)
        rule.onNodeWithTag("login_password").performTextInput("wrong-password")
        rule.onNodeWithTag("login_submit").performClick()
        // The test waits for the session error before looking for its message.
        rule.waitUntil(30_000) { vm.state.value.session.error != null }
        rule.onNodeWithText("Неверная почта или пароль. Проверьте данные для входа.").assertExists()

        rule.onNodeWithTag("login_password").performTextInput(PASSWORD)
        rule.onNodeWithTag("login_submit").performClick()
        // No remember switch is touched, so the last assertion expects the login page to send
        // remember as on by itself.
        awaitAccount()
        assertEquals(EMAIL, vm.state.value.session.email)
        assertTrue(vm.state.value.session.remembered)
    }

    @Test
    fun guestModeFromTheLoginPage() {
        start()
        openLoginPage()
        rule.onNodeWithTag("login_guest").performScrollTo().performClick()
        rule.waitUntil(10_000) { vm.route.value == "home" && !vm.state.value.loading }
        assertEquals("guest", vm.state.value.workspaceKey)
        assertEquals(SessionPhase.GUEST, vm.state.value.session.phase)
    }

    @Test
    fun signOutRevokesTheRefreshToken() {
        start()
        rule.runOnUiThread { vm.login(LOGIN_PAGE_SERVER, EMAIL, PASSWORD, true) }
        awaitAccount()
        // Read before sign-out, while an active credential still exists; the double-bang fails the
        // test if login left none.
        val refreshToken = MobileRuntime.get(app).credentials.active.value!!.refreshToken
        rule.onNodeWithTag("tab_profile").performClick()
        rule.onNodeWithTag("profile_list").performScrollToNode(hasTestTag("session_logout"))
        rule.onNodeWithTag("session_logout").performClick()
        rule.onNodeWithTag("logout_confirm").performClick()
        rule.waitUntil(10_000) { vm.state.value.workspaceKey == "guest" && vm.state.value.session.phase == SessionPhase.GUEST }

        // The revocation work waits for a network; the test driver says there is one.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("talsanor-mobile-revocations").get().single()
        // single() requires exactly one queued job under that unique name; marking its constraints
        // met lets the test driver run it.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // needsRevocation suspends, hence runBlocking inside the poll; the wait ends once the
        // queued token has been handled.
        rule.waitUntil(10_000) { runBlocking { !MobileRuntime.get(app).credentials.needsRevocation() } }
        val refused = runCatching {
            runBlocking {
                JsonHttp().request(LOGIN_PAGE_SERVER, "POST", "/v1/mobile/auth/refresh", buildJsonObject {
                    put("operation_id", newId())
                    put("refresh_token", refreshToken)
                    put("next_refresh_token", "n".repeat(64))
                })
            }
        }.exceptionOrNull()
        // Had the stub accepted the refresh, refused would be null and the cast would throw, so
        // only a 401 lets the test pass.
        assertEquals(401, (refused as ApiFailure).status)
    }

    @Test
    fun rememberedLoginIsRestoredOnTheNextStart() {
        // No start() here: the watcher signed in before launch, so reaching the account workspace
        // proves the stored login was restored.
        awaitAccount()
        rule.onNodeWithTag("tab_profile").performClick()
        rule.onNodeWithTag("profile_list").performScrollToNode(hasTestTag("session_remembered"))
        rule.onNodeWithText("Вход сохранён на этом телефоне").assertExists()
    }

    @Test
    fun dataSourcePickerSwitchesBetweenPhoneAndAccount() {
        start()
        rule.runOnUiThread { vm.login(LOGIN_PAGE_SERVER, EMAIL, PASSWORD, true) }
        awaitAccount()
        rule.onNodeWithTag("tab_profile").performClick()
        rule.onNodeWithTag("source_local").performClick()
        rule.waitUntil(10_000) { vm.state.value.workspaceKey.startsWith("local:") && vm.state.value.session.viewingLocal }
        // The phone workspace's tabs show once its data has opened.
        awaitTag("tab_profile")
        rule.onNodeWithTag("tab_profile").performClick()
        rule.onNodeWithTag("source_local").assertIsSelected()
        rule.onNodeWithTag("source_account").performClick()
        awaitAccount()
        assertEquals(false, vm.state.value.session.viewingLocal)
    }

    @Test
    fun guestCasesAreCopiedIntoTheAccount() {
        start()
        val case = CaseRecord(ownerId = vm.state.value.snapshot.ownerId, title = "Дело гостя")
        // The workspace key is read at call time, while the guest workspace is still active.
        rule.runOnUiThread { vm.saveThen("home", vm.state.value.workspaceKey) { it.saveCase(case, emptyMap(), ProceedingChoice.AUTO) } }
        rule.waitUntil(10_000) { vm.state.value.snapshot.cases.any { it.id == case.id } }
        rule.runOnUiThread { vm.login(LOGIN_PAGE_SERVER, EMAIL, PASSWORD, true) }
        awaitAccount()

        // The guest sync prompt offers the phone's case; choosing by hand opens the import page.
        awaitTag("guest_prompt_choose")
        rule.onNodeWithTag("guest_prompt_choose").performClick()
        awaitTag("guest_import_list")
        // The page lists the phone's cases once its check for this workspace is back.
        rule.waitUntil(30_000) { vm.state.value.let { s -> s.guestImport.workspaceKey == s.workspaceKey && s.guestImport.cases.any { it.id == case.id } } }
        rule.waitForIdle()
        rule.onNodeWithTag("guest_import_list").performScrollToNode(hasTestTag("guest_case_${case.id}"))
        // Selectable once nothing is busy.
        rule.pressWhenEnabled("guest_case_${case.id}")
        rule.onNodeWithTag("guest_copy_selected").performClick()
        rule.onNodeWithTag("guest_copy_confirm").performClick()
        // The case is found by title, so the check holds whether or not the copy keeps the guest
        // case's id.
        rule.waitUntil(30_000) { vm.state.value.let { it.workspaceKey.startsWith("account:") && it.snapshot.cases.any { item -> item.title == "Дело гостя" } } }
    }

    private companion object {
        const val EMAIL = "lawyer@example.ru"
        const val PASSWORD = "correct-horse"
        // The server LoginPage names; the system property sends it to the stand-in.
        const val LOGIN_PAGE_SERVER = "https://auth.example"
    }
}
