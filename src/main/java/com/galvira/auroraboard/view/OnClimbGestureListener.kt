package com.galvira.auroraboard.view

// Gestures recognised by ClimbGestureDetector. Each returns whether it handled the event.
interface OnClimbGestureListener {
    fun onSwipeLeft(): Boolean
    fun onSwipeRight(): Boolean
    fun onPanZoom(focusX: Float, focusY: Float, panX: Float, panY: Float, zoom: Float): Boolean
    fun onSingleTapUp(focusX: Float, focusY: Float): Boolean
}
