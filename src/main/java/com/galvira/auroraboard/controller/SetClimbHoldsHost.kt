package com.galvira.auroraboard.controller

/** The activity hosting SetClimbHoldsFragment, told when the user goes back or the climb is saved. */
interface SetClimbHoldsHost {
    fun onBackClicked()
    fun onClimbSaved(climbUUID: String)
}
