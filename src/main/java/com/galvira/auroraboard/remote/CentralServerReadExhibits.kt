/*
 * Reads exhibits for one serial number from the v1 API, optionally bounded by the before and after
 * values of an ExhibitsFilter. It makes a blocking GET with a bearer token. On a 200 reply it
 * buffers the body, parses it as JSON and converts any "exhibits" array, falling back to an empty
 * list. The same filter object is passed back in both the success and failure callbacks.
 * Exceptions are logged at debug level before the failure callback runs.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log
import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.exhibitsFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadExhibits(domain: String,
                              token: String,
                              parameters: ExhibitsFilter,
                              callbacks: ReadExhibitsCallbacks) {
    var os: ByteArrayOutputStream? = null
    var iss: InputStream? = null
    var connection: HttpURLConnection? = null
    try {
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https")
            .encodedAuthority(domain)
            .appendPath("v1")
            .appendPath("exhibits")
            .appendQueryParameter("serial_number", parameters.serialNumber)

        // Null bounds are omitted, so a filter with neither bound gives just
        // ?serial_number=<serialNumber>.
        if (parameters.before != null)
            uriBuilder.appendQueryParameter("before", parameters.before)

        if (parameters.after != null)
            uriBuilder.appendQueryParameter("after", parameters.after)

        val rawConnection = URL(uriBuilder.toString()).openConnection()
            ?:
            throw NullPointerException("<centralServerReadExhibits> rawConnection is null.")

        connection = rawConnection as? HttpURLConnection
            ?:
            throw NullPointerException("<centralServerReadExhibits> connection is null.")

        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        // Any status other than 200, including other 2xx codes, is treated as failure, and the
        // early return still passes through finally.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            callbacks.onReadExhibitsFailure(parameters)
            return
        }
        iss = (connection.inputStream
            ?:
            throw NullPointerException("<centralServerReadExhibits> responseInputStream is null."))

        os = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var len: Int
        while (iss.read(buffer).also { len = it } > 0) {
            os.write(buffer, 0, len)
        }
        val json = String(os.toByteArray())
        val jsonObject = JSONObject(json)
        val exhibits: List<Exhibit> = if (jsonObject.has("exhibits")) {
            val jsonArray = jsonObject.getJSONArray("exhibits")
            exhibitsFromJSONData(jsonArray)
        } else {
            emptyList()
        }

        // An empty list here can mean either an empty array or no "exhibits" key at all.
        callbacks.onReadExhibitsSuccess(exhibits, parameters)
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadExhibits> Exception: $e")
        callbacks.onReadExhibitsFailure(parameters)
    } finally {
        // Each close has its own guard, so an IOException from one cannot skip the later close or
        // the disconnect.
        try {
            os?.close()
        } catch (_: IOException) {}
        try {
            iss?.close()
        } catch (_: IOException) {}
        connection?.disconnect()
    }
}
