/*
 * Describes a climb on a board layout and derives its type, matching rule and link from stored
 * fields.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.Locale

class Climb(
    val uuid: String,
    val layoutId: Int,
    val setterId: Int,
    val setterUsername: String,
    val name: String,
    val description: String,
    val hsm: Int,
    val edgeLeft: Int,
    val edgeRight: Int,
    val edgeBottom: Int,
    val edgeTop: Int,
    val angle: Int?,
    val framesCount: Int,
    val framesPace: Int,
    val placements: Set<ClimbPlacement>,
    val isDraft: Boolean,
    val isListed: Boolean,
    val createdAt: String
) : Serializable {
    /**
     * More than one frame gives Route; one or zero frames gives Boulder.
     */
    val type: ClimbType
        get() = if (framesCount > 1) {
            ClimbType.Route
        } else {
            ClimbType.Boulder
        }

    val isRoute: Boolean
        get() = type == ClimbType.Route

    /**
     * "No Match!" in the description gives false, because the check ignores case.
     */
    val isMatching: Boolean
        get() = !description.lowercase(Locale.getDefault()).contains("no match")

    fun deepLinkURL(host: String): String {
        return "https://$host/climbs/$uuid"
    }
}
