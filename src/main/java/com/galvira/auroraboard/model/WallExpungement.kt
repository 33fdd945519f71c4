/*
 * Records a wall UUID together with an optional creation time and an optional rejection reason
 * code.
 */
package com.galvira.auroraboard.model

class WallExpungement (val wallUUID: String, val createdAt: String?, val rejectionReasonCode: Int?)
