/*
 * Per-angle statistics for a climb, with rounded and trimmed values derived for display.
 */
package com.galvira.auroraboard.model

class ClimbStat(
    val climbUUID: String,
    val angle: Int,
    val displayDifficulty: Double,
    val benchmarkDifficulty: Double?,
    val ascensionistCount: Int,
    val difficultyAverage: Double,
    val qualityAverage: Double,
    val faUsername: String,
    val faAt: String,
) {
    /**
     * Math.round on a Double returns a Long with halves rounded up, so 5.5 gives 6, which is then
     * narrowed to Int.
     */
    val roundedDisplayDifficulty: Int get() = Math.round(displayDifficulty).toInt()
    val roundedQuality: Int get() = Math.round(qualityAverage).toInt()
    /**
     * Keeps the text before the first space, so "a b" gives "a"; with no space the whole string is
     * returned.
     */
    val faOn: String get() {
        val temporalComponents = faAt.split(" ")
        return temporalComponents[0]
    }
}
