/*
 * Turns raw touch events into pan-and-zoom, single-tap and left or right swipe callbacks on the
 * listener it is given. Every event is fed to a velocity tracker that is obtained lazily and
 * released on ACTION_UP or ACTION_CANCEL. For each event a focal point and span are computed from
 * the pointers that stay down, and they are compared with reference values kept from earlier
 * events. The flags alwaysInTapRegion and multiPointer carry over between calls and are reset by
 * ACTION_DOWN, so the events of a gesture must arrive in order, starting with ACTION_DOWN.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Holds state for each gesture between calls, so one instance has to see every event of a gesture.
 * Where a listener method is called, its return value becomes the result of onTouchEvent for that
 * event.
 */
class ClimbGestureDetector(
        context: Context,
        private val onClimbGestureListener: OnClimbGestureListener
) {
    /**
     * Squared so that movement can be checked against squared distance without a square root; a
     * slop of 8 gives 64.
     */
    private val touchSlopSquare: Int
    private val minFlingVelocity: Int
    private val maxFlingVelocity: Int
    private val spanSlop: Int
    private val minSpan: Int

    /**
     * Obtained on the first event of a gesture, then recycled and set to null by cleanUp.
     */
    private var velocityTracker: VelocityTracker? = null
    /**
     * Focus at the last change in the set of pointers. It is the fixed origin for the tap-slop
     * check.
     */
    private var downFocusX = 0f
    private var downFocusY = 0f
    /**
     * Reference focus and span for the next ACTION_MOVE. They are updated only when a pan is
     * reported, so small moves that are ignored still add up.
     */
    private var lastFocusX = 0f
    private var lastFocusY = 0f
    private var lastSpan = 0f

    /**
     * Set when a second pointer lands and kept until the next ACTION_DOWN, which stops a
     * multi-finger gesture from ending in a swipe.
     */
    private var multiPointer = false
    private var alwaysInTapRegion = false

    init {
        val configuration = ViewConfiguration.get(context)
        val touchSlop = configuration.scaledTouchSlop
        touchSlopSquare = touchSlop * touchSlop
        minFlingVelocity = configuration.scaledMinimumFlingVelocity
        maxFlingVelocity = configuration.scaledMaximumFlingVelocity

        spanSlop = touchSlop * 2

        val systemCallResult = Resources.getSystem().getIdentifier("config_minScallingSpan", "int", "android")
        minSpan = systemCallResult
    }

    fun onTouchEvent(event: MotionEvent?): Boolean {
        Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> BEGIN")

        if (event == null) {
            Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> END The event is null. Bailing out. Returning false.")
            return false
        }

        // Collect the velocity tracker for calculating panning velocity
        val nullDetector = velocityTracker == null
        if (nullDetector) {
            Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> The velocityTracker is null. Attempt to obtain.")
            velocityTracker = VelocityTracker.obtain()
        }

        val velDetector = velocityTracker
        if (velDetector == null) {
            Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> END The velocityTracker is still null. Bailing out. Returning false.")
            return false
        }
        velDetector.addMovement(event)

        val action = event.actionMasked
        val pointerUp = action == MotionEvent.ACTION_POINTER_UP
        val skipIndex = if (pointerUp) event.actionIndex else -1

        // Determine focal point
        var sumX = 0f
        var sumY = 0f
        val count = event.pointerCount
        val strideIndexLimit = count - 1

        if (strideIndexLimit >= 0) {
            // Sum the positions of all pointers except the one going up
            for (i in 0..strideIndexLimit) {
                if (skipIndex == i) {
                    continue
                }
                sumX += event.getX(i)
                sumY += event.getY(i)
            }
        }
        // The pointer that is lifting was skipped above, so it is left out of the divisor too.
        // With two pointers at x 100 and 300 and the second lifting, div is 1 and focusX is 100.
        val div = if (pointerUp) count - 1 else count
        val focusX = sumX / div
        val focusY = sumY / div

        // Determine average deviation from focal point
        var devSumX = 0f
        var devSumY = 0f
        if (strideIndexLimit >= 0) {
            // Sum the deviations of all pointers except the one going up
            for (i in 0..strideIndexLimit) {
                if (skipIndex == i) {
                    continue
                }
                devSumX += abs(event.getX(i) - focusX)
                devSumY += abs(event.getY(i) - focusY)
            }
        }
        val devX = devSumX / div
        val devY = devSumY / div
        // Doubling the mean deviation gives roughly the distance across the pointers. Pointers at
        // (100,0) and (300,0) give focus 200, devX 100, spanX 200 and span 200. A single pointer
        // always gives span 0.
        val spanX = devX * 2
        val spanY = devY * 2
        val span = hypot(spanX, spanY)

        // Reset the reference focus and span when the set of pointers changes.
        val wasInProgress = action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_DOWN

        // Rebasing here stops a finger landing or lifting from showing up as a jump in pan or zoom
        // on the next move.
        if (wasInProgress) {
            downFocusX = focusX
            downFocusY = focusY

            // Cache much of the current data for the reference calculations during this event
            lastFocusX = focusX
            lastFocusY = focusY
            lastSpan = span
        }

        val handled: Boolean

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> ACTION_DOWN")
                handled = true

                alwaysInTapRegion = true
                multiPointer = false
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> ACTION_POINTER_DOWN")
                alwaysInTapRegion = false
                multiPointer = true

                handled = false
            }

            MotionEvent.ACTION_MOVE -> {
                Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> ACTION_MOVE")
                // Previous minus current, so dragging right by 10 pixels gives dx -10.
                val dx = lastFocusX - focusX
                val dy = lastFocusY - focusY

                var scaleFactor = 1f
                // lastSpan is 0 with one pointer, so the zoom stays 1 and nothing is divided by
                // zero. A span growing from 200 to 300 gives 1.5.
                if (lastSpan > 0) {
                    scaleFactor = span / lastSpan
                }

                // The first pan must leave the slop circle around downFocus. With a slop of 8, a
                // move of (6,6) gives 72, which is more than 64 and starts panning.
                if (alwaysInTapRegion) {
                    val deltaX = focusX - downFocusX
                    val deltaY = focusY - downFocusY
                    val distance = deltaX * deltaX + deltaY * deltaY
                    if (distance > touchSlopSquare) {
                        handled = onClimbGestureListener.onPanZoom(focusX, focusY, dx, dy, scaleFactor)
                        lastFocusX = focusX
                        lastFocusY = focusY
                        lastSpan = span

                        alwaysInTapRegion = false
                    } else {
                        handled = false
                    }
                } else if (abs(dx) >= 1 || abs(dy) >= 1) {
                    handled = onClimbGestureListener.onPanZoom(focusX, focusY, dx, dy, scaleFactor)
                    lastFocusX = focusX
                    lastFocusY = focusY
                    lastSpan = span
                } else {
                    handled = false
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> ACTION_POINTER_UP")
                // Check the dot product of current velocities.
                // If the pointer that left was opposing another velocity vector, clear.
                velDetector.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                val upIndex = event.actionIndex
                val id1 = event.getPointerId(upIndex)
                val x1 = velDetector.getXVelocity(id1)
                val y1 = velDetector.getYVelocity(id1)

                if (strideIndexLimit >= 0) {
                    for (i in 0..strideIndexLimit) {
                        if (i == upIndex) {
                            continue
                        }

                        val id2 = event.getPointerId(i)
                        val x = x1 * velDetector.getXVelocity(id2)
                        val y = y1 * velDetector.getYVelocity(id2)
                        val dot = x + y

                        // A negative dot product means the lifted finger was moving against
                        // another one. For example, 500 times -400 is below zero, so the tracker
                        // is cleared and that leftover velocity is not read later.
                        if (dot < 0) {
                            velDetector.clear()
                            break // out of for loop
                        }
                    }
                }

                handled = false
            }

            MotionEvent.ACTION_UP -> {
                Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> ACTION_UP")
                // With one pointer left, focusX and focusY are where that pointer was lifted.
                if (alwaysInTapRegion) {
                    handled = onClimbGestureListener.onSingleTapUp(focusX, focusY)
                } else if (!multiPointer) {
                    Log.d("<AuroraBoard>", "<touch> Was it a left or right fling?")
                    val finalVelocityTrackerPointerId = event.getPointerId(0)

                    velDetector.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                    val velocityX = velDetector.getXVelocity(finalVelocityTrackerPointerId)

                    // Positive velocities above the minimum count as right. Large negative ones
                    // fall through to the abs check and count as left. With a minimum of 50, 120
                    // is right, -120 is left and 30 is neither.
                    if (velocityX > minFlingVelocity) { // Swipe right
                        handled = onClimbGestureListener.onSwipeRight()
                    } else if (abs(velocityX) > minFlingVelocity) { // Swipe left
                        handled = onClimbGestureListener.onSwipeLeft()
                    } else {
                        handled = false
                    }
                } else {
                    handled = false
                }

                // Releasing the tracker here makes the next ACTION_DOWN obtain a fresh one.
                cleanUp()
            }

            MotionEvent.ACTION_CANCEL -> {
                Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> ACTION_CANCEL")
                cleanUp()
                handled = false
            }

            else -> handled = false
        }

        Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> END Returning $handled.")
        return handled
    }

    private fun cleanUp() {
        // Recycling hands the tracker back to the platform pool. Setting the field to null then
        // makes onTouchEvent obtain a new tracker.
        if (velocityTracker != null) {
            // Must recycle before setting null.
            velocityTracker!!.recycle()
        }
        velocityTracker = null
    }
}
