/*
 * Checks which HTTP status codes the request classes accept, using a JDK HttpServer on a loopback
 * port. The handler takes the status from the request path, logs each request's method,
 * Authorization header and body in seen, and answers "answer <code> é" so that UTF-8 decoding is
 * exercised both ways.
 */
package com.galvira.auroraboard

import com.galvira.auroraboard.net.StdDeleteRequest
import com.galvira.auroraboard.net.StdPostRequest
import com.galvira.auroraboard.net.StdPutRequest
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

/** The request classes' status rules, against a local HTTP server that answers with the code a path names. */
class NetTest {
    private lateinit var server: HttpServer
    private val seen = mutableListOf<String>()
    private val url get() = "http://localhost:${server.address.port}"

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, and url reads it back after binding.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // A request without a token logs the word null in the header's place, which is what
            // the assertions look for.
            seen += "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Authorization")} $body"
            // The path "/422" is trimmed to "422" and sent back as the status code.
            val code = exchange.requestURI.path.trim('/').toInt()
            val answer = "answer $code é".toByteArray()
            exchange.sendResponseHeaders(code, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun bodyRequestsReturnSuccessAnd422BodiesAndThrowOnOtherCodes() {
        // A 200 returns its code and decoded body, and the token arrives as a Bearer header.
        assertEquals(Pair(200, "answer 200 é"), StdPostRequest().execute("$url/200", "tok", "application/json", "{\"a\":\"é\"}"))
        assertEquals("POST Bearer tok {\"a\":\"é\"}", seen.last())
        // A 422 also returns its code and body rather than throwing. A 500 throws.
        assertEquals(Pair(422, "answer 422 é"), StdPutRequest().execute("$url/422", null, "application/json", "{}"))
        assertEquals("PUT null {}", seen.last())
        assertThrows(RuntimeException::class.java) { StdPostRequest().execute("$url/500", null, "application/json", "{}") }
    }

    @Test
    fun deleteSucceedsOnlyOn200() {
        StdDeleteRequest().execute("$url/200", "tok")
        // The trailing space is the empty body of a DELETE.
        assertEquals("DELETE Bearer tok ", seen.last())
        // A 204 throws too, so a delete counts as done only on exactly 200.
        assertThrows(RuntimeException::class.java) { StdDeleteRequest().execute("$url/204", null) }
    }
}
