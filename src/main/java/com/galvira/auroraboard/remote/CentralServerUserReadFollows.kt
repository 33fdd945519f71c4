package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log

import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.profileFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Charsets

import org.json.JSONObject

internal fun centralServerReadUserFollows(
    domain: String,
    token: String,
    userID: Int,
    type: String,
    callbacks: ReadUserFollowsCallbacks) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var stream: ByteArrayOutputStream? = null

    try {
        val uriBuilder = Uri.Builder()

        uriBuilder.scheme("https")
        // The domain is inserted without encoding, so it may carry a port such as host:8443.
        uriBuilder.encodedAuthority(domain)
        uriBuilder.appendPath("v2")
        uriBuilder.appendPath("users")
        uriBuilder.appendPath(userID.toString())
        // appendPath encodes the segment, so a type containing "/" cannot add extra path levels.
        uriBuilder.appendPath(type)

        val url = URL(uriBuilder.toString())
        val rawConnection = url.openConnection()
            ?: throw NullPointerException("<centralServerReadUserFollows> rawConnection is null.")

        connection = rawConnection as? HttpURLConnection
            ?: throw NullPointerException("<centralServerReadUserFollows> connection is null.")

        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        // Reading responseCode sends the request; a non-200 reply reports failure and returns, and
        // finally still cleans up.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            callbacks.onReadUserFollowsFailure()
            return
        }

        responseInputStream = connection.inputStream
            ?: throw NullPointerException("<centralServerReadUserFollows> responseInputStream is null.")

        var size = 1
        val bytes = ByteArray(1024)
        stream = ByteArrayOutputStream()

        // Reads in 1024-byte chunks until read returns -1 at end of stream; the <= 0 test also
        // stops on a zero-byte read.
        while (true) {
            size = responseInputStream.read(bytes)

            if (size <= 0) {
                break
            }

            stream.write(bytes, 0, size)
        }

        // The body is decoded as UTF-8 whatever charset the server declares.
        val responseString = stream.toByteArray().toString(Charsets.UTF_8)
        val responseJSONData = JSONObject(responseString)
        val profiles = mutableListOf<Profile>()

        // A reply without "users" still counts as success, with an empty list.
        if (responseJSONData.has("users")) {
            val usersJSONArray = responseJSONData.getJSONArray("users")

            for (i in 0 until usersJSONArray.length()) {
                val userJSONData = usersJSONArray.getJSONObject(i)
                val profile = userJSONData.let(::profileFromJSONData)

                // Entries that profileFromJSONData cannot turn into a Profile are skipped, so the
                // list may be shorter than the array.
                if (profile != null) {
                    profiles.add(profile)
                }
            }
        }

        callbacks.onReadUserFollowsSuccess(profiles)
    }
    catch (exception: Exception) {
        // Any exception, including a JSON parse error or a connection error, is logged and
        // reported as a failure.
        Log.d("<AuroraBoard>", "<centralServerReadUserFollows> Exception: $exception")
        callbacks.onReadUserFollowsFailure()
    }
    finally {
        // Close errors are ignored so that the remaining resources are still released.
        try { stream?.close() }
        catch (ignored: IOException) {}

        try { responseInputStream?.close() }
        catch (ignored: IOException) {}

        connection?.disconnect()
    }
}
