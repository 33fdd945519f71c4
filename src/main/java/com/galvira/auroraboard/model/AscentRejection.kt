/*
 * Pairs an ascent UUID with a numeric rejection reason code.
 */
package com.galvira.auroraboard.model

class AscentRejection(
    val uuid: String,
    val rejectionReasonCode: Int
)
