package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.ClimbSummary

/** Climb angle and climb, when climb is a project at angle. */
internal data class CAAngleProject(val climbSummary: ClimbSummary, val angle: Int): CAItem
