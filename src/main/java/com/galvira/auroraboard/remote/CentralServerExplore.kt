/*
 * Queries the explore endpoint over HTTPS with an optional search term and type, and blocks the
 * calling thread until the reply is read. The body of a 200 reply is buffered in memory and parsed
 * as a JSON object. Its "results" array is converted and handed to onExploreSuccess. A non-200
 * status, a missing "results" key or any exception leads to onExploreFailure. The finally block
 * closes the streams and disconnects on every path.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import com.galvira.auroraboard.model.exploreResultsFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerExplore(domain: String,
                         token: String,
                         query: String?,
                         type: String?,
                         callbacks: ExploreCallbacks) {
    var baos: ByteArrayOutputStream? = null
    var responseInputStream: InputStream? = null
    var connection: HttpURLConnection? = null
    try {
        val uriBuilder = Uri.Builder()
        // The domain goes in through encodedAuthority as it stands, so it can carry a host and
        // port.
        uriBuilder.scheme("https")
            .encodedAuthority(domain)
            .appendPath("explore")
        if (!query.isNullOrBlank()) {
            uriBuilder.appendQueryParameter("q", query)
        }
        if (!type.isNullOrBlank()) {
            uriBuilder.appendQueryParameter("t", type)
        }

        val rawConnection = URL(uriBuilder.toString()).openConnection()
            ?:
            throw NullPointerException("<centralServerExplore> rawConnection is null.")

        connection = rawConnection as? HttpURLConnection
            ?:
            throw NullPointerException("<centralServerExplore> connection is null.")


        // These settings must come before responseCode is read, because reading it sends the
        // request.
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            responseInputStream = connection.inputStream
        }
        // A null stream here means the status was not 200, so control falls through to the failure
        // callback.
        if (responseInputStream != null) {
            baos = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var len: Int
            while (responseInputStream.read(buffer).also { len = it } > 0) {
                baos.write(buffer, 0, len)
            }
            val json = String(baos.toByteArray())
            val jsonObject = JSONObject(json)
            // Unlike the other readers, a reply without "results" counts as a failure rather than
            // an empty list.
            if (jsonObject.has("results")) {
                val jsonArray = jsonObject.getJSONArray("results")
                callbacks.onExploreSuccess(exploreResultsFromJSONData(jsonArray))
                return
            }
        }
        callbacks.onExploreFailure()
    } catch (e: Exception) {
        callbacks.onExploreFailure()
    } finally {
        try {
            baos?.close()
        } catch (_: IOException) {}
        try {
            responseInputStream?.close()
        } catch (_: IOException) {}
        connection?.disconnect()
    }
}
