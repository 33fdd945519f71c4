/*
 * Sends a delete to a URL with an optional token and returns nothing.
 */
package com.galvira.auroraboard.net

interface DeleteRequest {
    fun execute(url: String, token: String?)
}
