/*
 * Sends a UTF-8 string body over HttpURLConnection, using whatever HTTP method the caller names,
 * and returns the status code with the response text. execute sets the headers and writes the body
 * with a fixed length. Reading the status sends the request, and the status then decides whether
 * the normal stream or the error stream is read. The finally block closes every stream that was
 * opened and disconnects, whether the call returns or throws.
 */
package com.galvira.auroraboard.net

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class BodyRequest {
    /**
     * Only 200, 201 and 422 give a result, and every other status throws RuntimeException; for 422
     * the returned text comes from the error stream.
     */
    fun execute(
        method: String,
        url: String,
        token: String?,
        contentType: String,
        body: String,
    ): Pair<Int, String> {
        // The body is encoded once so its exact byte count is known for fixed-length mode; for
        // example, "é" is one char but two bytes.
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        // These are nullable and declared outside try so finally can release whatever was opened
        // before a failure.
        var connection: HttpURLConnection? = null
        var connectionOutputStream: OutputStream? = null
        var responseInputStream: InputStream? = null
        var baos: ByteArrayOutputStream? = null
        try {
            val rawConnection = URL(url).openConnection()
                ?: throw NullPointerException("StdPostRequest: execute: rawConnection is null.")
            connection = rawConnection as? HttpURLConnection
                ?: throw NullPointerException("StdPostRequest: connection is null.")
            connection.requestMethod = method
            connection.setRequestProperty("Content-Type", contentType)
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            connection.doInput = true
            connection.doOutput = true
            // This sends Content-Length from the byte count, so the bytes written below must match
            // it exactly.
            connection.setFixedLengthStreamingMode(bodyBytes.size)

            connectionOutputStream = BufferedOutputStream(
                connection.outputStream
                    ?: throw NullPointerException("StdPostRequest: execute: connectionOutputStream is null.")
            )
            connectionOutputStream.write(bodyBytes)
            // The flush pushes the buffered bytes out before responseCode is read, since reading
            // it completes the request and waits for the status.
            connectionOutputStream.flush()

            val responseCode = connection.responseCode
            if (!(responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_CREATED
                    || responseCode == 422)
            ) {
                throw RuntimeException(
                    "StdPostRequest: 3: Unsupported response code $responseCode."
                )
            }

            // For 422 the error stream is used, because HttpURLConnection's inputStream throws for
            // statuses of 400 and above.
            responseInputStream = when (responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> connection.inputStream
                422 -> connection.errorStream
                else -> throw IllegalStateException(
                    "StdPostRequest: 1: Unsupported response code $responseCode."
                )
            } ?: throw NullPointerException("StdPostRequest: responseInputStream is null.")

            baos = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            // The loop copies the response in 1024-byte chunks, and the whole body is held in
            // memory before it is decoded as UTF-8.
            while (true) {
                val bytesRead = responseInputStream.read(buffer)
                if (bytesRead <= 0) break
                baos.write(buffer, 0, bytesRead)
            }
            val responseBody = String(baos.toByteArray(), Charsets.UTF_8)
            return Pair(responseCode, responseBody)
        } finally {
            // closeQuietly stops a failed close from replacing the returned pair or the exception
            // already being thrown.
            closeQuietly(baos)
            closeQuietly(responseInputStream)
            closeQuietly(connectionOutputStream)
            connection?.disconnect()
        }
    }

    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (_: IOException) {
            // Ignore close errors so the original request result/error remains intact.
        }
    }
}
