/*
 * Groups one climb's quality bars, difficulty bars and ascents.
 */
package com.galvira.auroraboard.model

class ClimbInfo (
    val qualityBars: List<ClimbInfoBar>,
    val difficultyBars: List<ClimbInfoBar>,
    val ascents: List<ClimbInfoAscent>
)
