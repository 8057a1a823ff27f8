package ru.talsanor.cases.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.network.CabinetEndpoint
import ru.talsanor.cases.network.JsonHttp
import ru.talsanor.stubs.CabinetStub

// The cabinet stand-in for a test from MainActivity: the app's cabinet origins (the login page's
// "https://auth.example" among them) are sent to it; WorkManager runs on its test driver.
class CabinetRule(private val users: Map<String, String>) : ExternalResource() {
    private lateinit var stub: CabinetStub

    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        stub = CabinetStub.start(0, users, File("stubs/cards"))
        System.setProperty(CabinetEndpoint.LOCAL_ORIGIN_PROPERTY, stub.origin)
    }

    override fun after() {
        System.clearProperty(CabinetEndpoint.LOCAL_ORIGIN_PROPERTY)
        stub.stop()
    }
}

// Presses the control once it is enabled: the pages turn their buttons off while a run or a copy
// is going, and a background run may still start after the page is shown.
fun ComposeTestRule.pressWhenEnabled(tag: String) {
    waitUntil(30_000) { onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag(tag).performClick()
}

// A second client of the same account, as the web cabinet would be: it signs in on the stand-in
// and sends case operations through the sync API.
class CabinetClient(private val server: String, email: String, password: String) {
    private val http = JsonHttp()
    private val token = runBlocking {
        http.request(server, "POST", "/v1/mobile/auth/login", buildJsonObject {
            put("email", email)
            put("password", password)
            put("remember_me", false)
            put("device_name", "cabinet")
        }, null, null)["access_token"]!!.jsonPrimitive.content
    }

    fun bootstrap(): JsonObject = runBlocking { http.request(server, "GET", "/v1/sync/bootstrap?limit=25", null, token, null) }

    fun createCase(id: String, title: String) = sendCase("create", id, 0) { putJsonObject("values") { put("title", title) } }

    fun patchCaseTitle(id: String, title: String) = sendCase("patch", id, 1) {
        putJsonArray("patch") { add(buildJsonObject { put("path", "title"); put("value", title) }) }
    }

    private fun sendCase(action: String, id: String, baseRevision: Long, command: JsonObjectBuilder.() -> Unit) {
        val generation = bootstrap()["generation"]!!.jsonPrimitive.content
        runBlocking {
            http.request(server, "POST", "/v1/sync/operations", buildJsonObject {
                put("generation", generation)
                putJsonArray("operations") {
                    add(buildJsonObject {
                        put("kind", "case")
                        put("action", action)
                        putJsonObject("command") {
                            put("operation_id", newId())
                            put("entity_id", id)
                            put("base_revision", baseRevision)
                            putJsonObject("base_field_revisions") {}
                            command()
                        }
                        putJsonArray("depends_on") {}
                    })
                }
            }, token, generation)
        }
    }
}
