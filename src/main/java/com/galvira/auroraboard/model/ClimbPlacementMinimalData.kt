/*
 * LEDWall.display takes a list of these; as a data class, two values are equal when all five
 * fields match.
 */
package com.galvira.auroraboard.model

data class ClimbPlacementMinimalData(val x: Int, val y: Int, val position: Int, val frame: Int, val roleId: Int)
