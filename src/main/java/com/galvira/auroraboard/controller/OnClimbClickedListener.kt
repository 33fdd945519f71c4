/*
 * Callback told the UUID of the climb that was tapped.
 */
package com.galvira.auroraboard.controller

interface OnClimbClickedListener {
    fun onClimbClicked(climbUUID: String)
}
