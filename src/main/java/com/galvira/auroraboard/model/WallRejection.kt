package com.galvira.auroraboard.model

/**
 * pairs a wall uuid with its rejection reason code.
 */
class WallRejection (val uuid: String, val rejectionReasonCode: Int)
