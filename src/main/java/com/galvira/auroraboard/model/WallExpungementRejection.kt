/*
 * Pairs a wall UUID with a rejection reason code that, unlike in WallExpungement, is never null.
 */
package com.galvira.auroraboard.model

class WallExpungementRejection (val wallUUID: String, val rejectionReasonCode: Int)
