package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.ClimbInfo
import com.galvira.auroraboard.model.climbInfoFromJSONData
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * Blocking, with no callbacks. A non-200 status, a missing stream or bad JSON is thrown to the
 * caller, so this must not run on the main thread.
 */
fun remoteReadClimbInfo(link: String,
                        token: String): ClimbInfo {

    Log.d("<AuroraBoard>", "<remoteReadClimbInfo> BEGIN $link")

    val rawConnection: URLConnection = URL(link).openConnection()
            ?: throw NullPointerException("<remoteReadClimbInfo> rawConnection is null.")
    val connection: HttpURLConnection = rawConnection as? HttpURLConnection
            ?: throw NullPointerException("<remoteReadClimbInfo> connection is null.")

    connection.requestMethod = "GET"

    connection.setRequestProperty("Authorization", "Bearer $token")

    // Will do input -- that is, read from the connection's input stream
    // (where connection will 'get' something from the server).

    connection.doInput = true

    // Will NOT do output -- that is, write to the connection's output
    // stream (where connection will 'send' something to the server),
    // so don't need to set RequestProperty "Content-Type".

    connection.doOutput = false

    // Reading responseCode sends the request, so the headers above must be set before this line.
    try {
        val responseCode = connection.responseCode
        if (responseCode != HttpURLConnection.HTTP_OK) {

            Log.d("<AuroraBoard>", "<remoteReadClimbInfo> END Failure. Will throw.")

            throw RuntimeException("Could not read climb info.")
        }

        val responseInputStream = connection.inputStream
                ?:  throw NullPointerException("<remoteReadClimbInfo> responseInputStream is null.")

        // Read all data from response's input stream into a
        // ByteArrayOutputStream, and then convert the buffer into
        // a String using proper encoding.

        val readBuffer = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        // Appends chunks of up to 1024 bytes until read returns -1.
        var nbytesInBuffer = responseInputStream.read(buffer)
        while (nbytesInBuffer > 0) {
            readBuffer.write(buffer, 0, nbytesInBuffer)
            nbytesInBuffer = responseInputStream.read(buffer)
        }

        // The body is decoded as UTF-8 whatever charset the response declares.
        val jsonDataString = String(readBuffer.toByteArray(), Charsets.UTF_8)

        // Now create climb info from the json string.

        val climbInfo: ClimbInfo = climbInfoFromJSONData(JSONObject(jsonDataString))
                ?: throw NullPointerException("<remoteReadClimbInfo> climbInfo is null.")

        Log.d("<AuroraBoard>", "<remoteReadClimbInfo> END")

        return climbInfo
    } finally {
        connection.disconnect()
    }
}
