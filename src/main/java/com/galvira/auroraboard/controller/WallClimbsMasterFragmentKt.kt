/*
 * Fills a chip container with one Material chip per circuit, either as a chip labeled with the
 * full circuit name or as a circle showing the name's first character. Both variants first clear
 * the container and then color each chip from the circuit's mapped display color. The file also
 * declares view holder type constants and request codes.
 */
package com.galvira.auroraboard.controller

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.google.android.material.chip.Chip

/// View holder types.
const val HOLDER_FOOTER = 6
const val HOLDER_CLIMB = 2

/// Request code used when launching a climb.
const val REQUEST_CLIMB = 11

/// Request code used when changing the search criteria.
const val REQUEST_SEARCH = 2

/**
 * Each chip's background comes from mapCircuitColorToDisplayColor with "#" prepended, so the
 * mapped value must be hex digits that Color.parseColor accepts, otherwise parseColor throws
 * IllegalArgumentException.
 */
fun populateCircuitChips(root: ViewGroup, circuitDetails: List<CircuitDetails>) {
    root.removeAllViews()

    val inflater = LayoutInflater.from(root.context)
    for (circuitDetail in circuitDetails) {
        // The chip is inflated with attachToRoot false, so the layout params come from root but
        // the chip is only added by the addView call below.
        val chip = inflater.inflate(R.layout.circuit_chip, root, false) as Chip
        chip.text = circuitDetail.name
        chip.chipBackgroundColor = ColorStateList.valueOf(Color.parseColor("#" + mapCircuitColorToDisplayColor(circuitDetail.color)))
        root.addView(chip)
    }
}

fun populateCircuitChipCircles(root: ViewGroup, circuitDetails: List<CircuitDetails>) {
    root.removeAllViews()

    val inflater = LayoutInflater.from(root.context)
    for (circuitDetail in circuitDetails) {
        val chip = inflater.inflate(R.layout.circuit_chip_circle, root, false) as Chip

        // Display the first letter of the circuit name in the circle.
        if (circuitDetail.name.length > 0) {
            var codePoints: IntArray = IntArray(1)
            // codePointAt keeps a surrogate pair together, so a name starting with a character
            // outside the Basic Multilingual Plane still shows one whole character rather than
            // half of a pair.
            codePoints[0] = circuitDetail.name.codePointAt(0)
            chip.text = String(codePoints, 0, 1)
        }
        else {
            // An empty name leaves the circle blank but still colored.
            chip.text = ""
        }

        chip.chipBackgroundColor = ColorStateList.valueOf(Color.parseColor("#" + mapCircuitColorToDisplayColor(circuitDetail.color)))
        root.addView(chip)
    }
}
