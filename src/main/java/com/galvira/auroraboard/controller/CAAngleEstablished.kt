package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.ClimbSummary

/** Climb angle, climb stat and climb, when climb is established at angle. */
internal data class CAAngleEstablished(val climbSummary: ClimbSummary, val climbStat: ClimbStat, val angle: Int): CAItem
