// Stand-in replacement for the app's central API server (the real one is not available): a small
// HTTPS JSON server on the JDK's com.sun.net.httpserver, bound to the loopback address only.
// Not part of the app.
//
// README
// ------
// * Start: StubServer.start() (port 8443) from tests, or run main() by hand; stop with
//   StubServer.stop(). start() does nothing if already started, takes the port over from a server
//   started by another class loader in this JVM, and returns quietly if another process holds it.
//   stop()/start() keep the data; StubServer.reset() (= StubStore.reset()) reloads the seed.
// * TLS: the key store stubs/server/keystore.p12 (PKCS12, password "changeit", CN=localhost,
//   SAN dns:localhost, ip:127.0.0.1). System properties: stubs.server.keystore (path),
//   stubs.server.keystorePassword, stubs.server.dir (directory with seed/ and img/, default
//   stubs/server). Paths are relative to the working directory (the Maven base dir).
//   Clients trust it with -Djavax.net.ssl.trustStore=stubs/server/keystore.p12
//   -Djavax.net.ssl.trustStorePassword=changeit.
// * Data: StubStore, in memory, filled from seed/*.json on first use; images from img/ and uploads.
//   Listens on 127.0.0.1 (and ::1). News for the app's news_link: https://localhost:8443/news
// * Seed users (username / password, id):
//     alex / password1 (id 1)        permissions set_route, delist_climb, benchmark, view_recent_exhibits,
//                                    view_gyms (the Walls tab shows Walls and Gyms pages)
//     sam / password2 (id 2)         private profile, no permissions, no walls (first run: wall onboarding)
//     galvira_gym / password3 (id 3) a gym (pin at 51.5072, -0.1276), permission view_recent_exhibits,
//                                    two walls (the plain Walls tab)
// * Seed catalogue: product 1 "Galvira Board"; sizes 10 (full) and 11 (short); layout 1
//   "Galvira Original" (mirrored, sets 20 Bolt Ons hsm 1 and 21 Screw Ons hsm 2) and layout 2
//   "Galvira Secret" (password "crux", set 22 hsm 4); roles 12 start, 13 middle, 14 finish, 15 foot;
//   angles 20..70 step 5; kits GB1001 and GB1002.
// * Tests can make calls fail: StubStore.forcedFailures += ForcedFailure("PUT", "/v1/ascents/", 500).
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** One parsed request. Header names are lower case; path segments and query values are decoded. */
class StubRequest(
    val method: String,
    val path: String,
    val segments: List<String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    /** host[:port] the client called, used to build absolute image URLs. */
    val host: String get() = headers["host"] ?: "localhost:${StubServer.port}"
    val token: String? get() = headers["authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    val user: UserRow? get() = StubStore.userByToken(token)
    val text: String get() = String(body, Charsets.UTF_8)

    /** The body as a JSON object, or null if it is not one. */
    fun json(): JSONObject? = try { JSONObject(text) } catch (e: Exception) { null }

    /** Matches "v1/climbs/ * /info"-style patterns (one * per segment); returns the * values. */
    fun match(method: String, pattern: String): List<String>? {
        if (this.method != method) return null
        val parts = pattern.split('/')
        if (parts.size != segments.size) return null
        val values = mutableListOf<String>()
        for (i in parts.indices) {
            if (parts[i] == "*") values += segments[i] else if (parts[i] != segments[i]) return null
        }
        return values
    }
}

class StubResponse(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8")

internal fun json(status: Int, o: JSONObject) = StubResponse(status, o.toString().toByteArray(Charsets.UTF_8))

/** {"error": message} with the given status. */
internal fun errorJson(status: Int, message: String) = json(status, obj("error" to message))

/** The 422 shape the app reads: {"errors": {field: [{"message": text}, ...]}}. */
internal fun fieldErrors(errors: List<Pair<String, String>>): StubResponse {
    val o = JSONObject()
    for ((field, message) in errors) {
        val list = o.optJSONArray(field) ?: org.json.JSONArray().also { o.put(field, it) }
        list.put(obj("message" to message))
    }
    return json(422, obj("errors" to o))
}

internal fun fieldError(field: String, message: String) = fieldErrors(listOf(field to message))

object StubServer {
    const val DEFAULT_PORT = 8443
    private const val HANDOVER = "stubs.server.stop"

    /** The server's data (loaded from the seed on first use); see StubStore. */
    val store: StubStore get() = StubStore.also { it.ensureLoaded() }

    @Volatile private var server: HttpsServer? = null
    private var server6: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** The port of the running server (or of the last start). */
    @Volatile var port: Int = DEFAULT_PORT
        private set

    val isRunning: Boolean get() = server != null

    /**
     * Listens on 127.0.0.1 (and on ::1 when the machine has it). Does nothing if already running;
     * returns without starting if the port is taken.
     */
    @Synchronized
    fun start(port: Int = DEFAULT_PORT) {
        if (server != null) return
        // A server started from another class loader in this JVM (another Robolectric sandbox)
        // hands the port over, so that the tests of this loader talk to the store they see.
        (System.getProperties()[HANDOVER] as? Runnable)?.run()
        StubStore.ensureLoaded()
        val context = sslContext()
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        fun create(address: InetAddress): HttpsServer {
            val s = HttpsServer.create(InetSocketAddress(address, port), 0)
            s.httpsConfigurator = HttpsConfigurator(context)
            s.executor = pool
            s.createContext("/") { exchange -> handle(exchange) }
            return s
        }
        val s = try {
            create(InetAddress.getLoopbackAddress())
        } catch (e: BindException) {
            pool.shutdown()
            return
        }
        val s6 = try { create(InetAddress.getByName("::1")) } catch (e: Exception) { null }
        // Started from a daemon thread so that the servers' dispatcher threads are daemons too and
        // never keep a test JVM alive.
        Thread { s.start(); s6?.start() }.apply { isDaemon = true; start(); join() }
        this.port = port
        executor = pool
        server = s
        server6 = s6
        System.getProperties()[HANDOVER] = Runnable { stop() }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server6?.stop(0)
        executor?.shutdownNow()
        server = null
        server6 = null
        executor = null
    }

    /** Reloads the seed data (tokens, new users and all changes are dropped). */
    fun reset() = StubStore.reset()

    private fun sslContext(): SSLContext {
        val path = System.getProperty("stubs.server.keystore", "stubs/server/keystore.p12")
        val password = System.getProperty("stubs.server.keystorePassword", "changeit").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(path).inputStream().use { keyStore.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val uri = exchange.requestURI
            val rawPath = uri.rawPath ?: "/"
            val query = linkedMapOf<String, String>()
            uri.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
                val i = pair.indexOf('=')
                if (i < 0) query[decode(pair)] = "" else query[decode(pair.substring(0, i))] = decode(pair.substring(i + 1))
            }
            val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.firstOrNull().orEmpty() }
            val request = StubRequest(
                exchange.requestMethod.uppercase(), rawPath,
                rawPath.split('/').filter { it.isNotEmpty() }.map(::decode), query, headers,
                exchange.requestBody.readBytes(),
            )
            synchronized(StubStore) {
                StubStore.requestLog += "${request.method} $rawPath"
                if (StubStore.requestLog.size > 500) StubStore.requestLog.removeAt(0)
                StubApi.dispatch(request)
            }
        } catch (e: Exception) {
            errorJson(500, "Stub server error: $e")
        }
        try {
            exchange.responseHeaders.set("Content-Type", response.contentType)
            // No keep-alive: after stop()/start() no client holds a stale pooled connection.
            exchange.responseHeaders.set("Connection", "close")
            exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
        } finally {
            exchange.close()
        }
    }
}

/** Starts the server and keeps running (port from the first argument, default 8443). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: StubServer.DEFAULT_PORT
    StubServer.start(port)
    if (!StubServer.isRunning) {
        System.err.println("Stub server: port $port is already in use.")
        return
    }
    println("Stub API server listening on https://localhost:$port/ (loopback only)")
    Thread.currentThread().join()
}
