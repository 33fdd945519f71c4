/*
 * Sends a bodyless DELETE, adding a bearer Authorization header when a token is given, and counts
 * only HTTP 200 as success.
 */
package com.galvira.auroraboard.net

import java.net.HttpURLConnection
import java.net.URL

class StdDeleteRequest : DeleteRequest {
    override fun execute(url: String, token: String?) {
        var connection: HttpURLConnection? = null
        try {
            val rawConnection = URL(url).openConnection()
                ?: throw NullPointerException("StdDeleteRequest: rawConnection is null.")
            connection = rawConnection as? HttpURLConnection
                ?: throw NullPointerException("StdPostRequest: connection is null.")
            connection.requestMethod = "DELETE"
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }

            connection.connect()

            // Reading responseCode completes the request. Any status other than 200 throws
            // RuntimeException, including 204, and disconnect still runs in finally.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return
            }
            throw RuntimeException(
                "StdDeleteRequest: Unsupported server response code $responseCode."
            )
        } finally {
            connection?.disconnect()
        }
    }
}
