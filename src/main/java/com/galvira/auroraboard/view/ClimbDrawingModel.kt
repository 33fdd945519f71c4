package com.galvira.auroraboard.view

import com.galvira.auroraboard.model.ClimbPlacementMinimalData

// Everything a ClimbView needs to draw a climb: the wall's edges in model coordinates, the wall
// and hold set images, the placements, and optionally one featured placement.
data class ClimbDrawingModel(
    val edgeLeft: Int,
    val edgeRight: Int,
    val edgeBottom: Int,
    val edgeTop: Int,
    val wallImageFilename: String,
    val holdSetImageFilenames: Set<String>,
    val cpmds: List<ClimbPlacementMinimalData>,
    val featuredCPMD: ClimbPlacementMinimalData?,
    val isColorBlind: Boolean,
    val isContrastBlind: Boolean
) {
    fun clearFeaturedCPMD(): ClimbDrawingModel = copy(featuredCPMD = null)
}
