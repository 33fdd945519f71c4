/*
 * Mutable holder for a frame's placements, starting empty with no ditto frame.
 */
package com.galvira.auroraboard.model

class Frame {
    var dittoFrame: String? = null
    var independentFrame: String = ""
    var placements: MutableList<ClimbPlacement> = mutableListOf()
    var placementIndex: MutableMap<Int, ClimbPlacement> = mutableMapOf()
}
