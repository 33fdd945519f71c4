/*
 * Pairs a climb UUID with a serial number and a creation time.
 */
package com.galvira.auroraboard.model

class Exhibit(
  val climbUUID: String,
  val serialNumber: String,
  val createdAt: String,
)
