/*
 * Runs JsonHttp against an in-process JDK HttpServer. A handler under /v1/ records the
 * Authorization header and either echoes the request body or answers 422 with an error code. The
 * tests check the parsed reply, the mapping of an error reply to ApiFailure and the mapping of a
 * refused connection to NetworkUnavailable.
 */
package ru.talsanor.cases.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric only for the class loader: outside its sandbox a failing request makes kotlinx.coroutines
// look up android.os.Build from android-all, whose failed init then breaks every later Robolectric
// test in the same surefire JVM.
@RunWith(RobolectricTestRunner::class)
class JsonHttpTest {
    /**
     * Port 0 binds a free port, and origin reads the bound port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val origin = "http://127.0.0.1:${server.address.port}"
    /**
     * Written by the server's handler thread and read by the test after the request returns.
     */
    private var authorization: String? = null

    init {
        server.createContext("/v1/") { exchange ->
            authorization = exchange.requestHeaders.getFirst("Authorization")
            val echo = exchange.requestBody.readBytes().decodeToString()
            // Only the echo path succeeds; every other path under /v1/ gets 422 with the code
            // nested inside detail.
            val (status, reply) = if (exchange.requestURI.path == "/v1/echo") 200 to echo
            else 422 to """{"detail":{"code":"bad_value"}}"""
            val bytes = reply.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            // The body length is sent up front, so the reply goes out with a fixed length rather
            // than chunked.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun jsonReplyIsParsedAndTokenSentInHeader() = runBlocking {
        // The body goes out as JSON and comes back unchanged, so the title survives the round
        // trip; the last argument becomes a Bearer header.
        val reply = JsonHttp().request(origin, "POST", "/v1/echo", JsonObject(mapOf("title" to JsonPrimitive("Иск"))), "token-1")
        assertEquals("Иск", reply["title"]?.jsonPrimitive?.content)
        assertEquals("Bearer token-1", authorization)
    }

    @Test
    fun errorReplyCarriesItsCode() {
        val failure = assertThrows(ApiFailure::class.java) { runBlocking { JsonHttp().request(origin, "GET", "/v1/cases") } }
        // The status and the code read from detail.code of the JSON reply both land on ApiFailure.
        assertEquals(422 to "bad_value", failure.status to failure.code)
    }

    @Test
    fun refusedConnectionIsNetworkUnavailable() {
        // Stopping the server first leaves nothing listening on the port.
        server.stop(0)
        assertThrows(NetworkUnavailable::class.java) { runBlocking { JsonHttp().request(origin, "GET", "/v1/cases") } }
    }
}
