/*
 * A user's report message about a specific beta link.
 */
package com.galvira.auroraboard.model

class BetaLinkReport(
    val userID: Int,
    val link: String,
    val message: String
)
