/*
 * Puts a body of the given content type to a URL and returns an Int and a String.
 */
package com.galvira.auroraboard.net

interface PutRequest {
    fun execute(url: String, token: String?, contentType: String, body: String): Pair<Int, String>
}
