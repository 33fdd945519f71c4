package com.galvira.auroraboard.controller

import android.content.res.ColorStateList
import android.graphics.Color

import com.galvira.auroraboard.service.AllServices
import com.google.android.material.chip.Chip

// View holder types of the explore results.
internal const val HOLDER_USER = 0

internal const val HOLDER_CIRCUIT = 1

/**
 * Sets the circuit colors on the given chip.
 *
 * If the circuit was created by the current user, the chip is filled with the circuit color and
 * gets white text; otherwise the text gets the circuit color on the given background color.
 * The stroke always gets the circuit color.
 * @param circuitColor the hex-representation of the color to apply to the style.
 * @param circuitUserID the user id of the user that created the circuit.
 * @param otherBackgroundColor the default background color the chip should get.
 */
fun setCircuitChipColors(
  circuitColor: String,
  circuitUserID: Int,
  chip: Chip,
  otherBackgroundColor: Int
) {
  var mBackgroundColor: Int = otherBackgroundColor
  // Color.parseColor needs a leading "#", so the stored hex is prefixed: "FF0000" becomes
  // "#FF0000". A malformed value throws IllegalArgumentException.
  val circuitMainColorInt = Color.parseColor("#$circuitColor")
  val session = AllServices.readSession()
  // With no session, no circuit counts as the user's own, so the chip keeps the given background.
  val textColor = if (session != null && session.userId == circuitUserID) {
    mBackgroundColor = circuitMainColorInt
    0xFFFFFFFF.toInt() // white
  } else {
    circuitMainColorInt
  }
  chip.setTextColor(textColor)
  chip.setChipBackgroundColor(ColorStateList.valueOf(mBackgroundColor))
  chip.setChipStrokeColor(ColorStateList.valueOf(circuitMainColorInt))
}
