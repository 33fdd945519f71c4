/*
 * Sends POST requests by passing the method name to its own BodyRequest and returning that call's
 * status and response text.
 */
package com.galvira.auroraboard.net

class StdPostRequest : PostRequest {
    private val bodyRequest = BodyRequest()

    override fun execute(
        url: String,
        token: String?,
        contentType: String,
        body: String,
    ): Pair<Int, String> {
        return bodyRequest.execute("POST", url, token, contentType, body)
    }
}
