package com.galvira.auroraboard.model

/**
 * Represents the difference between the climb placement IDs between two adjacent frames.
 * A null role ID means the climb placement was removed; otherwise the value
 * represents the climb placement's role ID.
 */
class DiffClimbPlacement(
  val placementId: Int,
  val roleId: Int?
)
