/*
 * Pairs an event UUID with an integer rejection reason code.
 */
package com.galvira.auroraboard.model

class LocalEventRejection(val uuid: String, val rejectionReasonCode: Int)
