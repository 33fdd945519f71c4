/*
 * Fetches notification feed events from the v2 API for a comma-joined set of types, optionally
 * limited by a before value from NotificationsFilter. The GET is made synchronously with a bearer
 * token, and only a 200 reply is read fully into memory and parsed as JSON. Its "notifications"
 * array becomes FeedEvent objects, or an empty list if the key is absent. Both callbacks receive
 * the original filter. Any exception is logged at debug level and reported as failure, and the
 * finally block frees the streams and connection.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log
import com.galvira.auroraboard.model.FeedEvent
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.feedEventsFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadNotifications(domain: String,
                                   token: String,
                                   parameters: NotificationsFilter,
                                   callbacks: ReadNotificationsCallbacks) {
    var os: ByteArrayOutputStream? = null
    var iss: InputStream? = null
    var connection: HttpURLConnection? = null
    try {
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https")
            .encodedAuthority(domain)
            .appendPath("v2")
            .appendPath("notifications")
            .appendQueryParameter("types", parameters.types.joinToString(","))

       // Only a before value is supported here, and a null one is left out, so types {"x"} gives
       // ?types=x alone.
       if (parameters.before != null)
            uriBuilder.appendQueryParameter("before", parameters.before)

        val rawConnection = URL(uriBuilder.toString()).openConnection()
            ?:
            throw NullPointerException("<centralServerReadFeedEvents> rawConnection is null.")

        connection = rawConnection as? HttpURLConnection
            ?:
            throw NullPointerException("<centralServerReadFeedEvents> connection is null.")

        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            callbacks.onReadNotificationsFailure(parameters)
            return
        }
        // The explicit null check turns an unexpected null stream into an exception, which the
        // catch below routes to the failure callback.
        iss = (connection.inputStream
            ?:
            throw NullPointerException("<centralServerReadFeedEvents> responseInputStream is null."))

        os = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var len: Int
        while (iss.read(buffer).also { len = it } > 0) {
            os.write(buffer, 0, len)
        }
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8, and JSONObject throws on
        // malformed text, which also lands in the catch.
        val json = String(os.toByteArray())
        val jsonObject = JSONObject(json)
        val events: List<FeedEvent> = if (jsonObject.has("notifications")) {
            val jsonArray = jsonObject.getJSONArray("notifications")
            feedEventsFromJSONData(jsonArray)
        } else {
            emptyList()
        }

        callbacks.onReadNotificationsSuccess(events, parameters)
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadFeedEvents> Exception: $e")
        callbacks.onReadNotificationsFailure(parameters)
    } finally {
        try {
            os?.close()
        } catch (_: IOException) {}
        try {
            iss?.close()
        } catch (_: IOException) {}
        connection?.disconnect()
    }
}
