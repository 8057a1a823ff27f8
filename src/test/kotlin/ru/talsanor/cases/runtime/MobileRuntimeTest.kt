package ru.talsanor.cases.runtime

import android.content.Context
import java.io.File
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.SourceUpdateMode
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.network.ApiFailure
import ru.talsanor.cases.network.CabinetEndpoint
import ru.talsanor.cases.network.JsonHttp
import ru.talsanor.cases.ui.ProposalChoice
import ru.talsanor.cases.ui.SessionPhase
import ru.talsanor.stubs.CabinetStub

/** MobileRuntime as MainActivity gets it, against the cabinet stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MobileRuntimeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val http = JsonHttp()
    private lateinit var stub: CabinetStub

    @Before
    fun start() {
        stub = CabinetStub.start(0, mapOf(EMAIL to PASSWORD), File("stubs/cards"))
        System.setProperty(CabinetEndpoint.LOCAL_ORIGIN_PROPERTY, stub.origin)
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
        val saved = runBlocking { repository.saveCase(CaseRecord(ownerId = runtime.session.value.ownerId!!, title = "Дело с телефона")) }
        val token = serverToken()
        val serverCaseId = newId()
        createServerCase(token, serverCaseId)

        runtime.synchronize()

        await { repository.snapshots.first().takeIf { snapshot -> snapshot.cases.any { it.id == serverCaseId } && snapshot.syncSummary.pendingCount == 0 } }
        assertTrue(serverCaseIds(token).contains(saved.id))
    }

    @Test
    fun foregroundLoopSynchronizesTheAccountOnceSignedIn() {
        val serverCaseId = newId()
        createServerCase(serverToken(), serverCaseId)
        val runtime = MobileRuntime.get(context)
        val loop = CoroutineScope(Dispatchers.IO).launch { runtime.foregroundLoop() }
        try {
            val repository = signIn(runtime)

            await { repository.snapshots.first().cases.firstOrNull { it.id == serverCaseId } }
        } finally {
            loop.cancel()
        }
    }

    @Test
    fun wrongPasswordShowsInvalidCredentialsText() {
        val runtime = MobileRuntime.get(context)

        runtime.login(LOGIN_PAGE_SERVER, EMAIL, "wrong-password", true)

        assertEquals("Неверная почта или пароль. Проверьте данные для входа.", await { runtime.session.value.error })
        assertEquals(SessionPhase.GUEST, runtime.session.value.phase)
    }

    @Test
    fun onlyARememberedLoginIsRestoredOnTheNextStart() {
        val runtime = MobileRuntime.get(context)
        runtime.login(LOGIN_PAGE_SERVER, EMAIL, PASSWORD, false)
        await { runtime.session.value.takeIf { it.phase == SessionPhase.SIGNED_IN && !it.remembered } }
        assertEquals(null, nextStart().active.value)

        signIn(runtime)
        await { runtime.session.value.takeIf { it.remembered } }

        assertEquals(runtime.credentials.active.value, nextStart().active.value)
    }

    @Test
    fun aRejectedAccessTokenIsRefreshedWithRotation() {
        val runtime = MobileRuntime.get(context)
        signIn(runtime)
        val before = runtime.credentials.active.value!!

        val after = runBlocking { runtime.credentials.refresh(rejectedAccess = before.accessToken) }

        // The same session goes on with the refresh token the client made; the old one is spent.
        assertEquals(before.sessionId, after.sessionId)
        assertTrue(after.refreshToken != before.refreshToken && after.accessToken != before.accessToken)
        assertEquals(after, runtime.credentials.active.value)
        assertEquals(after, nextStart().active.value)
        val refused = runCatching {
            runBlocking {
                http.request(LOGIN_PAGE_SERVER, "POST", "/v1/mobile/auth/refresh", buildJsonObject {
                    put("operation_id", newId())
                    put("refresh_token", before.refreshToken)
                    put("next_refresh_token", "n".repeat(64))
                })
            }
        }.exceptionOrNull()
        assertEquals(401, (refused as ApiFailure).status)
        assertTrue(runBlocking { runtime.credentials.request(after.origin, after.ownerId, "GET", "/v1/history") }.isNotEmpty())
    }

    @Test
    fun logoutQueuesRevocationAndTheWorkerFlushesIt() {
        val runtime = MobileRuntime.get(context)
        signIn(runtime)
        val refreshToken = runtime.credentials.active.value!!.refreshToken

        runtime.logout()

        await { runtime.session.value.takeIf { it.phase == SessionPhase.GUEST } }
        assertTrue(runBlocking { runtime.credentials.needsRevocation() })
        val queued = WorkManager.getInstance(context).getWorkInfosForUniqueWork("talsanor-mobile-revocations").get()
        assertEquals(1, queued.size)
        val worker = TestListenableWorkerBuilder<MobileSyncWorker>(context).setInputData(workDataOf("revocations_only" to true)).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertFalse(runBlocking { runtime.credentials.needsRevocation() })
        // The server no longer knows the revoked refresh token.
        val refused = runCatching {
            runBlocking {
                http.request(LOGIN_PAGE_SERVER, "POST", "/v1/mobile/auth/refresh", buildJsonObject {
                    put("operation_id", newId())
                    put("refresh_token", refreshToken)
                    put("next_refresh_token", "n".repeat(64))
                })
            }
        }.exceptionOrNull()
        assertEquals(401, (refused as ApiFailure).status)
    }

    @Test
    fun workerSynchronizesTheAccountWorkspace() {
        val runtime = MobileRuntime.get(context)
        val repository = signIn(runtime)
        val saved = runBlocking { repository.saveCase(CaseRecord(ownerId = runtime.session.value.ownerId!!, title = "Дело для фоновой отправки")) }

        val worker = TestListenableWorkerBuilder<MobileSyncWorker>(context)
            .setInputData(workDataOf("workspace_key" to runtime.workspace.value.key))
            .build()

        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(0, runBlocking { repository.snapshots.first().syncSummary.pendingCount })
        assertTrue(serverCaseIds(serverToken()).contains(saved.id))
    }

    /** The session store as a new process reads it from the same file. */
    private fun nextStart(): MobileSessions =
        MobileSessions(PreferencesCredentialStorage(context, "talsanor-session-vault"), http).also { runBlocking { it.initialize() } }

    @Test
    fun accountCourtPreviewIsFilledFromTheCourtCard() {
        val runtime = MobileRuntime.get(context)
        signIn(runtime)
        runBlocking { runtime.runSync(null) }
        val caseId = newId()

        runtime.previewCourt(caseId, CARD_URL)

        val preview = await { runtime.sync.value.courtPreviews[caseId]?.takeIf { it.ready } }
        assertEquals(CARD_TITLE, preview.title)
        assertEquals("А40-123456/2026", preview.number)
    }

    @Test
    fun phoneCasesAreOfferedCopiedIntoTheAccountAndStaySelectable() {
        val runtime = MobileRuntime.get(context)
        runBlocking { runtime.initialize() }
        val phone = runtime.workspace.value.repository!!
        val original = runBlocking { phone.saveCase(CaseRecord(title = "Дело на телефоне")) }
        val account = signIn(runtime)
        val key = runtime.workspace.value.key
        val offer = await { runtime.guestImports.value.takeIf { it.workspaceKey == key && it.ready && it.cases.isNotEmpty() } }
        assertTrue(offer.prompt)

        runtime.copyGuestCases(setOf(original.id), offer.sourceFingerprint, key)

        await { account.snapshots.first().cases.firstOrNull { it.title == "Дело на телефоне" } }
        runtime.selectDataSource(true, key)
        await { runtime.workspace.value.takeIf { it.key.startsWith("local:") && it.repository === phone } }
        assertTrue(runtime.session.value.viewingLocal)
    }

    @Test
    fun hearingFieldLockGoesToTheCabinetAndShowsLocked() {
        val runtime = MobileRuntime.get(context)
        val repository = signIn(runtime)
        val owner = runtime.session.value.ownerId!!
        val case = runBlocking { repository.saveCase(CaseRecord(ownerId = owner, title = "Дело с заседанием")) }
        val hearing = runBlocking {
            repository.saveHearing(HearingRecord(ownerId = owner, caseId = case.id, schedule = Schedule("2026-12-10", "10:00", "Europe/Moscow")))
        }
        runBlocking { runtime.runSync(null) }
        val automation = await { runtime.sync.value.hearingAutomation[hearing.id] }

        runtime.setHearingLock(hearing.id, automation.hearingRevision, "place", true)

        await { runtime.sync.value.hearingAutomation[hearing.id]?.fields?.singleOrNull { it.path == "place" && it.locked } }
    }

    @Test
    fun editConflictIsResolvedInFavourOfTheCabinet() {
        val runtime = MobileRuntime.get(context)
        val repository = signIn(runtime)
        val case = runBlocking { repository.saveCase(CaseRecord(ownerId = runtime.session.value.ownerId!!, title = "Первое название")) }
        runBlocking { runtime.runSync(null) }
        patchServerCaseTitle(serverToken(), case.id, "Название из кабинета")
        val local = runBlocking { repository.snapshots.first().cases.single { it.id == case.id } }
        runBlocking { repository.saveCase(local.copy(title = "Название с телефона")) }
        runBlocking { runtime.runSync(null) }
        // The screen may still show an earlier revision of the conflict; wait for the stored one.
        val stored = runBlocking { repository.snapshots.first().syncConflicts.single { it.entityId == case.id } }
        val conflict = await { runtime.sync.value.conflicts.firstOrNull { it.operationId == stored.operationId && it.revision == stored.revision } }

        runtime.resolveConflict(conflict.operationId, conflict.revision, keepLocal = false)

        await { repository.snapshots.first().cases.single { it.id == case.id }.takeIf { it.title == "Название из кабинета" } }
        await { runtime.sync.value.takeIf { state -> state.conflicts.none { it.entityId == case.id } } }
    }

    @Test
    fun courtRefreshOffersCaseDetailsAndAcceptingThemUpdatesTheCase() {
        val runtime = MobileRuntime.get(context)
        val repository = signIn(runtime)
        val case = runBlocking {
            repository.saveCase(CaseRecord(ownerId = runtime.session.value.ownerId!!, title = "Дело по ссылке", sourceUrl = CARD_URL))
        }
        runBlocking { runtime.runSync(null) }

        runtime.refreshCourt(case.id)

        val review = await { runtime.sync.value.caseReviews.firstOrNull { it.caseId == case.id && it.canResolve } }
        runtime.decideCaseSourceReview(review.id, case.id, review.baseRevision, "accept")
        await { repository.snapshots.first().cases.single { it.id == case.id }.takeIf { it.number == "А40-123456/2026" } }
    }

    @Test
    fun manualModeSourceMatchAddsTheCourtHearingAndItsProposalIsAccepted() {
        val runtime = MobileRuntime.get(context)
        val repository = signIn(runtime)
        runBlocking { runtime.runSync(null) }
        val profile = runBlocking { repository.snapshots.first().profile }
        runBlocking { repository.saveProfile(profile.copy(sourceUpdateMode = SourceUpdateMode.MANUAL)) }
        val case = runBlocking {
            repository.saveCase(CaseRecord(ownerId = runtime.session.value.ownerId!!, title = "Дело для сверки", sourceUrl = CARD_URL))
        }
        runBlocking { runtime.runSync(null) }
        runtime.refreshCourt(case.id)
        await { runtime.sync.value.courtUpdates[case.id]?.takeIf { !it.active } }
        runBlocking { runtime.runSync(null) }
        val match = await { runtime.sync.value.matches.firstOrNull { it.caseId == case.id && it.canResolve } }

        runtime.resolveSourceMatch(match.id, match.revision, case.id, "create_new")

        val hearing = await { repository.snapshots.first().hearings.firstOrNull { it.caseId == case.id } }
        // A local change the court site contradicts comes back as a proposal to accept.
        runBlocking { repository.saveHearing(hearing.copy(place = "Зал на телефоне")) }
        runBlocking { runtime.runSync(null) }
        val firstRefresh = runtime.sync.value.courtUpdates.getValue(case.id).requestId
        runtime.refreshCourt(case.id)
        await { runtime.sync.value.courtUpdates[case.id]?.takeIf { it.requestId != firstRefresh && !it.active } }
        runBlocking { runtime.runSync(null) }
        val proposal = await { runtime.sync.value.proposals.firstOrNull { it.hearingId == hearing.id } }

        runtime.decideProposal(proposal.id, proposal.version, proposal.hearingRevision, ProposalChoice.ACCEPT)

        await { repository.snapshots.first().hearings.single { it.id == hearing.id }.takeIf { it.place == "зал 5012" } }
    }

    private fun signIn(runtime: MobileRuntime): LocalRepository {
        runtime.login(LOGIN_PAGE_SERVER, EMAIL, PASSWORD, true)
        return await { runtime.workspace.value.takeIf { it.key.startsWith("account:") }?.repository }
    }

    /** A second client of the same account, as the web cabinet would be. */
    private fun serverToken(): String = runBlocking {
        http.request(LOGIN_PAGE_SERVER, "POST", "/v1/mobile/auth/login", buildJsonObject {
            put("email", EMAIL)
            put("password", PASSWORD)
            put("remember_me", false)
            put("device_name", "cabinet")
        })["access_token"]!!.jsonPrimitive.content
    }

    private fun bootstrap(token: String): JsonObject = runBlocking {
        http.request(LOGIN_PAGE_SERVER, "GET", "/v1/sync/bootstrap?limit=25", accessToken = token)
    }

    private fun serverCaseIds(token: String): List<String> = bootstrap(token)["items"]!!.jsonArray
        .map { it.jsonObject }
        .filter { it["entity_kind"]!!.jsonPrimitive.content == "case" }
        .map { it["entity_id"]!!.jsonPrimitive.content }

    private fun createServerCase(token: String, id: String) {
        val generation = bootstrap(token)["generation"]!!.jsonPrimitive.content
        runBlocking {
            http.request(LOGIN_PAGE_SERVER, "POST", "/v1/sync/operations", buildJsonObject {
                put("generation", generation)
                putJsonArray("operations") {
                    add(buildJsonObject {
                        put("kind", "case")
                        put("action", "create")
                        putJsonObject("command") {
                            put("operation_id", newId())
                            put("entity_id", id)
                            put("base_revision", 0)
                            putJsonObject("base_field_revisions") {}
                            putJsonObject("values") { put("title", "Дело из кабинета") }
                        }
                        putJsonArray("depends_on") {}
                    })
                }
            }, token, generation)
        }
    }

    private fun patchServerCaseTitle(token: String, id: String, title: String) {
        val generation = bootstrap(token)["generation"]!!.jsonPrimitive.content
        runBlocking {
            http.request(LOGIN_PAGE_SERVER, "POST", "/v1/sync/operations", buildJsonObject {
                put("generation", generation)
                putJsonArray("operations") {
                    add(buildJsonObject {
                        put("kind", "case")
                        put("action", "patch")
                        putJsonObject("command") {
                            put("operation_id", newId())
                            put("entity_id", id)
                            put("base_revision", 1)
                            putJsonObject("base_field_revisions") {}
                            putJsonArray("patch") { add(buildJsonObject { put("path", "title"); put("value", title) }) }
                        }
                        putJsonArray("depends_on") {}
                    })
                }
            }, token, generation)
        }
    }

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
        const val CARD_URL = "https://kad.arbitr.ru/Card/5f0c2b1e-8a7d-4c3e-9b2a-1d4e6f8a9c0b"
        const val CARD_TITLE = "ООО «Северный ветер» к АО «Речной порт» о взыскании задолженности"
    }
}
