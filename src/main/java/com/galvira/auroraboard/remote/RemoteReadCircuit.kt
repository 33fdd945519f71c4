package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.circuitFromJSONData
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * Reports exactly one outcome per call: success, not found, or failure. Any exception, including a
 * JSON parse error, becomes onReadCircuitFailure.
 */
fun remoteReadCircuit(link: String,
                      token: String,
                      callbacks: ReadCircuitCallbacks): Unit {

    Log.d("<AuroraBoard>", "<remoteReadCircuit> link: $link")

    // Declared outside the try so the finally block can close whatever was opened before an
    // exception.
    var httpConnection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var readBuffer: ByteArrayOutputStream? = null

    try {

        val rawConnection: URLConnection = URL(link).openConnection()
                ?: throw NullPointerException("<remoteReadCircuit> rawConnection is null.")
        val connection: HttpURLConnection = rawConnection as? HttpURLConnection
                ?: throw NullPointerException("<remoteReadCircuit> connection is null.")

        httpConnection = connection

        connection.requestMethod = "GET"

        connection.setRequestProperty("Authorization", "Bearer $token")

        // Will do input -- that is, read from the connection's input stream
        // (where connection will 'get' something from the server).

        connection.doInput = true

        // Will NOT do output -- that is, write to the connection's output
        // stream (where connection will 'send' something to the server),
        // so don't need to set RequestProperty "Content-Type".

        connection.doOutput = false

        // Reading responseCode sends the request, so the method and headers above must be set
        // before this line.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // Continue.
            }
            // A 404 gets its own callback so callers can tell a missing circuit from other errors.
            HttpURLConnection.HTTP_NOT_FOUND -> {
                callbacks.onReadCircuitNotFound()
                return
            }
            else -> {
                callbacks.onReadCircuitFailure()
                return
            }
        }

        responseInputStream = connection.inputStream
                ?: throw NullPointerException("<remoteReadCircuit> responseInputStream is null.")

        // Read all data from response's input stream into a
        // ByteArrayOutputStream, and then convert the buffer into
        // a String using proper encoding.

        readBuffer = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var nbytesInBuffer = responseInputStream.read(buffer)
        // read returns -1 at end of stream, which ends the loop.
        while (nbytesInBuffer > 0) {
            readBuffer.write(buffer, 0, nbytesInBuffer)
            nbytesInBuffer = responseInputStream.read(buffer)
        }

        val jsonDataString = String(readBuffer.toByteArray(), Charsets.UTF_8)

        val responseJSONObject = JSONObject(jsonDataString)

        // Throws if the "circuit" key is absent, which lands in the catch and reports failure.
        val circuitJSONObject = responseJSONObject.getJSONObject("circuit")

        val circuit = circuitFromJSONData(circuitJSONObject)

        if (circuit == null) {

            callbacks.onReadCircuitFailure()
            return
        }

        callbacks.onReadCircuitSuccess(circuit = circuit)

    } catch (e: Exception) {

        callbacks.onReadCircuitFailure()

    } finally {

        try { readBuffer?.close() } catch (_: IOException) { }
        try { responseInputStream?.close() } catch (_: IOException) { }
        // Disconnect comes after both streams are closed.
        httpConnection?.disconnect()
    }
}
