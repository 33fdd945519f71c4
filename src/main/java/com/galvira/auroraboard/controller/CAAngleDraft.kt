package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.ClimbSummary

/** Climb angle and climb, when climb is draft at angle. */
internal data class CAAngleDraft(val climbSummary: ClimbSummary, val angle: Int): CAItem
