/*
 * Holds one logged ascent with its user, angle, grades and comment.
 */
package com.galvira.auroraboard.model

class ClimbInfoAscent(
    val userId: Int,
    val username: String,
    val userAvatarImage: String?,
    val angle: Int,
    val isMirror: Boolean,
    val attemptId: Int,
    val quality: Int,
    val difficulty: Int,
    val isBenchmark: Boolean,
    val comment: String,
    val climbedAt: String
) {
    /**
     * Gives the text before the first space, or all of climbedAt if there is no space.
     */
    val climbedOn get() = climbedAt.split(" ")[0]
}
