/*
 * End-to-end tests of MobileRuntime over real HTTP to a CabinetStub on a local port. They cover
 * sign-in, two-way sync, the foreground loop, remembered sessions, refresh-token rotation, hearing
 * field locks and court-card reviews. Each test starts its own stub, points CabinetEndpoint at it
 * through a system property, signs in, then polls the runtime's state flows or the local
 * repository until the expected outcome shows. CabinetClient talks to the same stub directly to
 * act as the web cabinet's side.
 */
package ru.talsanor.cases.runtime

import android.content.Context
import java.io.File
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.talsanor.cases.auth.MobileSessions
import ru.talsanor.cases.auth.PreferencesCredentialStorage
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.network.ApiFailure
import ru.talsanor.cases.network.CabinetEndpoint
import ru.talsanor.cases.network.JsonHttp
import ru.talsanor.cases.ui.CabinetClient
import ru.talsanor.cases.ui.SessionPhase
import ru.talsanor.stubs.CabinetStub

/** MobileRuntime as MainActivity gets it, against the cabinet stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MobileRuntimeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shared by the direct refresh request and by the session store built in nextStart.
     */
    private val http = JsonHttp()
    private lateinit var stub: CabinetStub

    @Before
    fun start() {
        // Port 0 lets the stub take a free port; the single account is the one every test signs in
        // with, and the cards directory is passed in as card data.
        stub = CabinetStub.start(0, mapOf(EMAIL to PASSWORD), File("stubs/cards"))
        // Set before any runtime call in the test and cleared in stop, so it does not carry over
        // to other test classes in the same JVM.
        System.setProperty(CabinetEndpoint.LOCAL_ORIGIN_PROPERTY, stub.origin)
        // Replaces WorkManager with its test implementation for this context.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After
    fun stop() {
        System.clearProperty(CabinetEndpoint.LOCAL_ORIGIN_PROPERTY)
        stub.stop()
    }

    @Test
    fun loginThenSynchronizePushesSavedCaseAndPullsServerChange() {
        val runtime = MobileRuntime.get(context)
        val repository = signIn(runtime)
        // ownerId is only set once signed in, hence the !!.
        val saved = runBlocking { repository.saveCase(CaseRecord(ownerId = runtime.session.value.ownerId!!, title = "Дело с телефона")) }
        val cabinet = CabinetClient(LOGIN_PAGE_SERVER, EMAIL, PASSWORD)
        val serverCaseId = newId()
        // Created on the server without the runtime's involvement, so only a pull can bring it to
        // the phone.
        cabinet.createCase(serverCaseId, "Дело из кабинета")

        runtime.synchronize()

        // Both directions must finish: the server case arrives and nothing is left pending; the
        // server is then asked whether the phone's case reached it.
        await { repository.snapshots.first().takeIf { snapshot -> snapshot.cases.any { it.id == serverCaseId } && snapshot.syncSummary.pendingCount == 0 } }
        assertTrue(serverCaseIds(cabinet).contains(saved.id))
    }

    @Test
    fun foregroundLoopSynchronizesTheAccountOnceSignedIn() {
        val serverCaseId = newId()
        // The server case exists before sign-in, so the loop has to pull it without any explicit
        // synchronize call.
        CabinetClient(LOGIN_PAGE_SERVER, EMAIL, PASSWORD).createCase(serverCaseId, "Дело из кабинета")
        val runtime = MobileRuntime.get(context)
        // Runs on IO until cancelled in finally, while signIn blocks the test thread.
        val loop = CoroutineScope(Dispatchers.IO).launch { runtime.foregroundLoop() }
        try {
            val repository = signIn(runtime)

            await { repository.snapshots.first().cases.firstOrNull { it.id == serverCaseId } }
        } finally {
            loop.cancel()
        }
    }

    @Test
    fun onlyARememberedLoginIsRestoredOnTheNextStart() {
        val runtime = MobileRuntime.get(context)
        // The last argument asks for the login to be remembered; false here.
        runtime.login(LOGIN_PAGE_SERVER, EMAIL, PASSWORD, false)
        // Waits for sign-in to finish before reading the store, so the null below cannot come from
        // a login still in progress.
        await { runtime.session.value.takeIf { it.phase == SessionPhase.SIGNED_IN && !it.remembered } }
        // A fresh MobileSessions over the same preferences finds no active session.
        assertEquals(null, nextStart().active.value)

        signIn(runtime)
        await { runtime.session.value.takeIf { it.remembered } }

        // After a remembered login the new store restores the same credentials.
        assertEquals(runtime.credentials.active.value, nextStart().active.value)
    }

    @Test
    fun aRejectedAccessTokenIsRefreshedWithRotation() {
        val runtime = MobileRuntime.get(context)
        signIn(runtime)
        val before = runtime.credentials.active.value!!

        // Passing the access token that was refused is what lets the store refresh.
        val after = runBlocking { runtime.credentials.refresh(rejectedAccess = before.accessToken) }

        // The same session goes on with the refresh token the client made; the old one is spent.
        assertEquals(before.sessionId, after.sessionId)
        assertTrue(after.refreshToken != before.refreshToken && after.accessToken != before.accessToken)
        assertEquals(after, runtime.credentials.active.value)
        // The rotated tokens are also written to storage.
        assertEquals(after, nextStart().active.value)
        val refused = runCatching {
            runBlocking {
                // Replays the spent refresh token straight to the endpoint, bypassing the session
                // store.
                http.request(LOGIN_PAGE_SERVER, "POST", "/v1/mobile/auth/refresh", buildJsonObject {
                    put("operation_id", newId())
                    put("refresh_token", before.refreshToken)
                    put("next_refresh_token", "n".repeat(64))
                })
            }
        }.exceptionOrNull()
        assertEquals(401, (refused as ApiFailure).status)
        // The rotated credentials still authorise requests.
        assertTrue(runBlocking { runtime.credentials.request(after.origin, after.ownerId, "GET", "/v1/history") }.isNotEmpty())
    }

    /** The session store as a new process reads it from the same file. */
    private fun nextStart(): MobileSessions =
        MobileSessions(PreferencesCredentialStorage(context, "talsanor-session-vault"), http).also { runBlocking { it.initialize() } }

    @Test
    fun hearingFieldLockGoesToTheCabinetAndShowsLocked() {
        val runtime = MobileRuntime.get(context)
        val repository = signIn(runtime)
        val owner = runtime.session.value.ownerId!!
        val case = runBlocking { repository.saveCase(CaseRecord(ownerId = owner, title = "Дело с заседанием")) }
        val hearing = runBlocking {
            repository.saveHearing(HearingRecord(ownerId = owner, caseId = case.id, schedule = Schedule("2026-12-10", "10:00", "Europe/Moscow")))
        }
        // runSync pushes the hearing so that the cabinet reports its automation state.
        runBlocking { runtime.runSync(null) }
        val automation = await { runtime.sync.value.hearingAutomation[hearing.id] }
        // A new hearing starts PLANNED, and the field value is compared by its label.
        assertEquals(HearingStatus.PLANNED.label, automation.fields.single { it.path == "status" }.value)

        // The lock carries the hearing revision the cabinet reported, not the local record's
        // revision.
        runtime.setHearingLock(hearing.id, automation.hearingRevision, "place", true)

        // Waits until the cabinet's answer shows the place field locked.
        await { runtime.sync.value.hearingAutomation[hearing.id]?.fields?.singleOrNull { it.path == "place" && it.locked } }
    }

    @Test
    fun courtRefreshOffersCaseDetailsAndAcceptingThemUpdatesTheCase() {
        val runtime = MobileRuntime.get(context)
        val repository = signIn(runtime)
        val case = runBlocking {
            repository.saveCase(CaseRecord(ownerId = runtime.session.value.ownerId!!, title = "Дело по ссылке", sourceUrl = CARD_URL))
        }
        // The case has to reach the cabinet before a court refresh can be asked for it.
        runBlocking { runtime.runSync(null) }

        runtime.refreshCourt(case.id)

        // Waits for a resolvable review of this case; its id and base revision then go back with
        // the decision.
        val review = await { runtime.sync.value.caseReviews.firstOrNull { it.caseId == case.id && it.canResolve } }
        runtime.decideCaseSourceReview(review.id, case.id, review.baseRevision, "accept")
        // Accepting writes the number from the court card into the local case.
        await { repository.snapshots.first().cases.single { it.id == case.id }.takeIf { it.number == "А40-123456/2026" } }
    }

    /**
     * Logs in with remember set and waits until the workspace switches to an account one, then
     * returns its repository.
     */
    private fun signIn(runtime: MobileRuntime): LocalRepository {
        runtime.login(LOGIN_PAGE_SERVER, EMAIL, PASSWORD, true)
        return await { runtime.workspace.value.takeIf { it.key.startsWith("account:") }?.repository }
    }

    /**
     * Reads every item in the cabinet's bootstrap and keeps the ids of those whose kind is case.
     */
    private fun serverCaseIds(cabinet: CabinetClient): List<String> = cabinet.bootstrap()["items"]!!.jsonArray
        .map { it.jsonObject }
        .filter { it["entity_kind"]!!.jsonPrimitive.content == "case" }
        .map { it["entity_id"]!!.jsonPrimitive.content }

    /**
     * Calls read every 50 ms until it returns non-null; after 30 s withTimeout throws and the test
     * fails.
     */
    private fun <T : Any> await(read: suspend () -> T?): T = runBlocking {
        withTimeout(30_000) {
            var value = read()
            while (value == null) {
                delay(50)
                value = read()
            }
            value
        }
    }

    private companion object {
        const val EMAIL = "lawyer@example.ru"
        const val PASSWORD = "correct-horse"
        // The server LoginPage names; the system property sends it to the stand-in.
        const val LOGIN_PAGE_SERVER = "https://auth.example"
        /**
         * Source link of the case in the court refresh test.
         */
        const val CARD_URL = "https://kad.arbitr.ru/Card/5f0c2b1e-8a7d-4c3e-9b2a-1d4e6f8a9c0b"
    }
}
