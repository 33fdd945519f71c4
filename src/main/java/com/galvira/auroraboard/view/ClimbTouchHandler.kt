package com.galvira.auroraboard.view

// Receives the gestures a ClimbView does not handle itself. Tap coordinates are in the model's
// coordinates (see ClimbView.onSingleTapUp).
interface ClimbTouchHandler {
    fun onSwipeLeft()
    fun onSwipeRight()
    fun onTap(x: Float, y: Float)
}
