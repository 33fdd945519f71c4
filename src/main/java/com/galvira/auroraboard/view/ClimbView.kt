package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.service.AllServices
import kotlin.math.max
import kotlin.math.min

class ClimbView(context: Context, attrs: AttributeSet) : View(context, attrs), OnClimbGestureListener {
    private val minScale = 1f
    private val maxScale = 5f

    private val holdSetBitmaps = java.util.ArrayList<Bitmap>()
    private val circles = java.util.ArrayList<Circle>()
    private var featuredCircle: Circle? = null
    private var wallBitmap: Bitmap? = null // The background wall image

    private var model: ClimbDrawingModel? = null
    private var scale = minScale // The scaling factor currently used
    private var left = 0f  // The left coordinate of the wall image on the canvas
    private var top = 0f  // The top coordinate of the wall image on the canvas
    private var touchHandler: ClimbTouchHandler? = null

    private var contrastBlind = false
    private var colorBlind = false

    // Gesture detector
    private val climbGestureDetector: ClimbGestureDetector

    /**
     * A single instance is kept so that removeCallbacks in clearTimer can match the posted task.
     */
    private val runTask = object: Runnable {
        override fun run() {
            model?.clearFeaturedCPMD()?.let { m ->
                setModel(m)
            }
        }
    }

    init {
        climbGestureDetector = ClimbGestureDetector(context, this)
    }

    override fun onTouchEvent(event: MotionEvent?):Boolean {
        return climbGestureDetector.onTouchEvent(event)
    }

    // Allow user of this class to set the touch event handler
    fun setTouchHandler(touchHandler: ClimbTouchHandler) {
        this.touchHandler = touchHandler
    }

    override fun onSwipeLeft(): Boolean {
        Log.d("<AuroraBoard>", "<touch><Climb><onSwipeLeft> BEGIN")

        // Swipes are forwarded only at the minimum zoom, so a zoomed-in swipe cannot change the
        // climb. It is still consumed.
        if (scale == minScale)
            touchHandler?.onSwipeLeft()

        Log.d("<AuroraBoard>", "<touch><Climb><onSwipeLeft> END Returning true.")
        return true
    }

    override fun onSwipeRight(): Boolean {
        Log.d("<AuroraBoard>", "<touch><Climb><onSwipeRight>")

        if (scale == minScale)
            touchHandler?.onSwipeRight()

        Log.d("<AuroraBoard>", "<touch><Climb><onSwipeRight> END Returning true.")
        return true
    }

    // Values derived from the view size, the wall bitmap size and the current pan and zoom
    private data class Geometry(
            val viewWidth: Float,
            val viewHeight: Float,
            val bitmapWidth: Float,
            val bitmapHeight: Float,
            val scaleFillWidthFactor: Float, // How much the wall bitmap must scale to fill the width of the view
            val scaleFillHeightFactor: Float, // How much the wall bitmap must scale to fill the height of the view
            val aspectFitFactor: Float,  // How much the wall bitmap must be scaled to fit into the view with the same aspect ratio
            val aspectFitShiftLeft: Float,  // How much on the left must be shifted in order to center the aspectFit factored interpretation of the bitmap
            val aspectFitShiftTop: Float,  // How much in the top must be shifted in order to center the aspectFit factored interpretation of the bitmap
            val currScale: Float,  // The current scaling factor of the wall image on the canvas
            val currWidth: Float,  // The current width in pixels of the wall image on the canvas
            val currHeight: Float,  // The current height in pixels of the wall image on the canvas
            val currLeft: Float,  // The current left coordinate of the wall image on the canvas
            val currTop: Float  // The current top coordinate of the wall image on the canvas
    )

    /**
     * Requires wallBitmap to be non-null. For example, a 1080x1920 view and a 1000x1500 bitmap
     * give fill factors 1.08 and 1.28, an aspectFitFactor of 1.08, a shift left of 0, and a shift
     * top of 150.
     */
    private fun getGeometry(): Geometry {
        val bGeometry = wallBitmap!!

        val viewWidth = width.toFloat() // The width of the View to which the wall image will be drawn
        val viewHeight = height.toFloat() // The height of the View to which the wall image will be drawn

        val bitmapWidth = bGeometry.width.toFloat() // The width of the wall bitmap
        val bitmapHeight = bGeometry.height.toFloat() // The height of the wall bitmap

        // The factor for how far the bitmap would have to be scaled to fill the view with no distortion
        val scaleFillWidthFactor = viewWidth / bitmapWidth
        val scaleFillHeightFactor = viewHeight / bitmapHeight

        // The factor for how far the bitmap would have to be scaled to fit the view with no distortion
        val aspectFitFactor = min(scaleFillWidthFactor, scaleFillHeightFactor)

        // How far the aspect-fitted bitmap must be shifted to be centered in the view
        val aspectFitShiftLeft = (viewWidth - bitmapWidth * aspectFitFactor) / 2f
        val aspectFitShiftTop = (viewHeight - bitmapHeight * aspectFitFactor) / 2f

        // The current scaling factor of the wall image on the canvas
        val currScale = scale * aspectFitFactor
        val currWidth = bitmapWidth * currScale
        val currHeight = bitmapHeight * currScale

        // The current left and top coordinates of the wall image on the canvas
        val currLeft = left + aspectFitShiftLeft
        /**
         * left and top are stored relative to the centred aspect-fit position, so 0,0 means
         * centred at scale 1.
         */
        val currTop = top + aspectFitShiftTop

        return Geometry(viewWidth, viewHeight, bitmapWidth, bitmapHeight, scaleFillWidthFactor, scaleFillHeightFactor, aspectFitFactor,
                aspectFitShiftLeft, aspectFitShiftTop,
                currScale, currWidth, currHeight, currLeft, currTop)
    }

    override fun onPanZoom(focusX: Float, focusY: Float, panX: Float, panY: Float, zoom: Float): Boolean {
        Log.d("<AuroraBoard>", "<touch><Climb><onPanZoom> BEGIN focusX = $focusX, focusY = $focusY, panX = $panX, panY = $panY, zoom = $zoom.")

        if (wallBitmap == null) {
            Log.d("<AuroraBoard>", "<touch><Climb><onPanZoom> END The wallBitmap object is null. Bailing out. Returning true.")
            return true
        }

        val g = getGeometry()

        // Now calculate new geometry based on the pinch and zoom gesture
        // Calculate the new scale and new left/top coordinates
        val newScaleNoLimit = scale * zoom
        // The user zoom is clamped to the range minScale..maxScale, that is 1 to 5 times the
        // aspect-fit size.
        val newScaleLimited = max(minScale, min(newScaleNoLimit, maxScale))
        val newScale = newScaleLimited * g.aspectFitFactor
        val newWidth = g.bitmapWidth * newScale
        val newHeight = g.bitmapHeight * newScale

        // How far back on the left would the left border of the bitmap be from its current spot on the screen if the user pinched out from that corner
        val fromCurrentLeft = focusX - g.currLeft

        // This is the fraction across the image under the focus. The new left keeps that fraction
        // under the previous focus. For example, focus 250 over a width of 1000 gives 0.25. At
        // width 2000 with no pan, the new left is -250.
        val leftFactor = fromCurrentLeft / g.currWidth
        val widthExtent = leftFactor * newWidth

        val newLeftShiftedNoBorderCheck = focusX - panX - widthExtent

        // How far below the top of the wall bitmap would the top border of the bitmap be from its current spot if the user pinched out from that spot on the bitmap.
        val fromCurrentTop = focusY - g.currTop
        val topFactor = fromCurrentTop / g.currHeight
        val heightExtent = topFactor * newHeight

        val newTopShiftedNoBorderCheck = focusY - panY - heightExtent
        val newLeft: Float
        val newTop: Float

        // On the fitted axis the new size is at least the view size, since the scale is at least
        // 1. The two edge clamps therefore cannot both apply.
        if (g.scaleFillWidthFactor < g.scaleFillHeightFactor) {
            // The width is fully fitted to the view

            // Do not pan too far left
            if (newLeftShiftedNoBorderCheck > 0) {
                newLeft = 0f
            } else if (newLeftShiftedNoBorderCheck + newWidth < g.viewWidth) {  // Do not pan too far right
                newLeft = g.viewWidth - newWidth
            } else {
                newLeft = newLeftShiftedNoBorderCheck // We are good. Will use the new left shifted value.
            }

            // Stay centered vertically
            if (newHeight < g.viewHeight) {
                newTop = (g.viewHeight - newHeight) / 2f
            } // Do not pan too far up
            else if (newTopShiftedNoBorderCheck > 0) {
                newTop = 0f
            } else if (newTopShiftedNoBorderCheck + newHeight < g.viewHeight) { // Do not pan too far down
                newTop = g.viewHeight - newHeight
            } else {
                newTop = newTopShiftedNoBorderCheck // We are good. Will use the new top shifted value.
            }
        } else {
            // The height is fully fitted to the view

            // Do not pan too far up
            if (newTopShiftedNoBorderCheck > 0) {
                newTop = 0f
            } else if (newTopShiftedNoBorderCheck + newHeight < g.viewHeight) { // Do not pan too far down
                newTop = g.viewHeight - newHeight
            } else {
                newTop = newTopShiftedNoBorderCheck // We are good. Will use the new top shifted value.
            }

            // Stay centered horizontally
            if (newWidth < g.viewWidth) {
                newLeft = (g.viewWidth - newWidth) / 2f
            } // Do not pan too far left
            else if (newLeftShiftedNoBorderCheck > 0) {
                newLeft = 0f
            } else if (newLeftShiftedNoBorderCheck + newWidth < g.viewWidth) { // Do not pan too far right
                newLeft = g.viewWidth - newWidth
            } else {
                newLeft = newLeftShiftedNoBorderCheck // We are good. Will use the new left shifted value.
            }
        }

        // Store the new scale, left, and top values
        scale = newScale / g.aspectFitFactor
        left = newLeft - g.aspectFitShiftLeft
        top = newTop - g.aspectFitShiftTop

        invalidate()

        Log.d("<AuroraBoard>", "<touch><Climb><onPanZoom> END Returning true.")
        return true
    }

    override fun onSingleTapUp(focusX: Float, focusY: Float): Boolean {
        Log.d("<AuroraBoard>", "<touch><Climb><onSingleTapUp> BEGIN focusX = $focusX, focusY = $focusY")

        // The geometry needs the wall bitmap
        model?.takeIf { wallBitmap != null }?.also {
            val g = getGeometry()

            if (focusX < g.currLeft || focusX > g.currLeft + g.currWidth || focusY < g.currTop || focusY > g.currTop + g.currHeight) {
                // The tap was outside the wall image.
                Log.d("<AuroraBoard>", "<touch><Climb><onSingleTapUp> END Tap was outside the wall image on screen. Bailing out.")
                return true
            }

            // Calculate the relative x and y of the model, based on the tap location
            val width = it.edgeRight - it.edgeLeft
            // Model y grows upward, so edgeTop maps to the top of the image and edgeBottom to the
            // bottom.
            val height = it.edgeTop - it.edgeBottom

            // Calculate x where it is from the left edge of the edge left climb data model coordinates
            val xRelative = it.edgeLeft + width * (focusX - g.currLeft) / g.currWidth
            // Calculate y from the bottom of the image as opposed to from the top or we would be upside down with the wrong height
            val yRelative = it.edgeBottom + height * (g.currHeight - (focusY - g.currTop)) / g.currHeight

            // Returns true even for taps outside the image or with no model, so the tap is always
            // consumed.
            touchHandler?.onTap(xRelative, yRelative)
        }

        Log.d("<AuroraBoard>", "<touch><Climb><onSingleTapUp> END Returning true.")
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        var alternateColor: Int? = null

        Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> BEGIN")

        if (canvas == null) {
            Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> END The canvas object is null. Bailing out.")
            return
        }

        if (wallBitmap == null) {
            Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> END The wallBitmap object is null. Bailing out.")
            return
        }

        val bGeom = wallBitmap!!

        // The geometry is recalculated on every draw
        val g = getGeometry()

        canvas.save()

        // Translate to the left and top points where an unscaled image would be painted
        canvas.translate(g.currLeft, g.currTop)

        // Scale to what we need it to be
        canvas.scale(g.currScale, g.currScale)

        Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> Will draw the wall bitmap.")
        canvas.drawBitmap(bGeom, 0f, 0f, null)

        // paint any holdset bitmaps
        for (bitmap in holdSetBitmaps) {
            Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> Will draw a hold set bitmap.")
            // Hold set bitmaps are drawn at the same origin and scale as the wall, in its pixel
            // space.
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }

        val allCircles = java.util.ArrayList<Circle>().apply {
            addAll(circles)

            featuredCircle?.also {
                // The featured circle is added last so it is painted over the others.
                add(it)
            }
        }

        // Paint the featured and other circles (marking placements)
        if (contrastBlind)
            // Contrast-blind mode paints every circle in the one resource colour instead of its
            // role colour.
            alternateColor = ContextCompat.getColor(context, R.color.contrastBlindColor)

        for (circle in allCircles) {
            val color = alternateColor ?: circle.color
            
            val paint = paintForShape(color, circle.strokeWidth)

            drawShape(canvas, circle, bGeom, colorBlind, paint)
        }

        canvas.restore()

        Log.d("<AuroraBoard>", "<drawing><Climb><onDraw> END")
    }

    // Reset the plotted climb items based on a model object
    fun setModel(model: ClimbDrawingModel) {
        val previousModel = this.model
        this.model = model

        // Bitmaps are reloaded only when the filenames differ. Hold set names are compared with
        // equals.
        if (previousModel == null || previousModel.wallImageFilename != model.wallImageFilename) {
            wallBitmap = AllServices.photoAlbum.getImage(model.wallImageFilename)
        } // else the image is the same and already assigned

        if (previousModel == null || previousModel.holdSetImageFilenames != model.holdSetImageFilenames) {
            // The hold set filenames are different. Update the list and refresh the view.
            holdSetBitmaps.clear()

            for (holdSetFilename in model.holdSetImageFilenames) {
                val bitmap = AllServices.photoAlbum.getImage(holdSetFilename)
                if (bitmap != null)
                    holdSetBitmaps.add(bitmap)
            }
        }

        // Indicate that a new climb is to be drawn now
        clearTimer()

        // Clear the previous circle set if necessary.
        circles.clear()

        // Do not bother with the rest of the method if the bitmap image is unavailable
        if (wallBitmap == null) {
            return
        }

        val bDetails = wallBitmap!!
        val width = model.edgeRight - model.edgeLeft
        val height = model.edgeTop - model.edgeBottom

        // Calculate the scale and translation factors required to translate model data to look correct on the bitmap
        val scaleX = bDetails.width.toDouble() / width.toDouble()
        val scaleY = bDetails.height.toDouble() / height.toDouble()
        // Positions use scaleX and scaleY separately, while the radius and stroke use the smaller
        // of the two.
        val scale = min(scaleX, scaleY)

        // Scale the radius and stroke width
        // keep it large enough that it shows up nicely
        val circleScaledRadius = (4.0 * scale).toFloat()
        val circleStrokeWidth = (scale * 0.8).toFloat()

        // Convenience mapping between the role id and role
        val idRoleMapping = linkedMapOf<Int, PlacementRole>().apply {
            val keyArray = AllServices.readPlacementRoles()

            for (role in keyArray) {
                put(role.id, role)
            }
        }

        // Add circles for each data point
        for (circlePlacementMapData in model.cpmds) {
            val x = (circlePlacementMapData.x - model.edgeLeft) * scaleX
            // height + edgeBottom equals edgeTop, so this flips model y into bitmap y measured
            // from the top. For example, with edges from 0 to 156 on a 1560 px tall bitmap, scaleY
            // is 10 and y = 150 maps to 60 px.
            val y = (height + model.edgeBottom - circlePlacementMapData.y) * scaleY

            val role = idRoleMapping[circlePlacementMapData.roleId]
            // An unknown role falls back to black and the name "middle". Color.parseColor throws
            // IllegalArgumentException on a string it cannot parse.
            val colorString = "#" + (role?.screenColor ?: "000000") // Color.parseColor expects a hex color string starting with '#'
            val color = Color.parseColor(colorString)
            val placementName = role?.name ?: "middle"
            val circle = Circle(x.toFloat(), y.toFloat(), circleScaledRadius, circleStrokeWidth, placementName, color, null)
            circles.add(circle)
        }

        // Set the circle for the featured placement, if present
        featuredCircle = null
        val featuredCPMD = model.featuredCPMD

        if (featuredCPMD != null) {
            val x = (featuredCPMD.x - model.edgeLeft) * scaleX
            val y = (height + model.edgeBottom - featuredCPMD.y) * scaleY

            val role = idRoleMapping[featuredCPMD.roleId]
            val roleColorString = "#" + (role?.screenColor ?: "000000") // Color string needs to start with '#'
            val color = Color.parseColor(roleColorString)
            val placementName = role?.name ?: "middle"

            // The featured circle needs a known role for its full name. Without one nothing is
            // featured and no timer is posted.
            if (role != null) {
                val featuredPlacementName = role.fullName

                featuredCircle = Circle(x.toFloat(), y.toFloat(), circleScaledRadius, circleStrokeWidth, placementName, color, featuredPlacementName)
            } // else circle featuredCircle will remain null
        }

        colorBlind = model.isColorBlind
        contrastBlind = model.isContrastBlind

        invalidate() // this will call onDraw
        featuredCircle?.also {
            // After 1000 ms runTask asks the model to clear its featured placement and redraws
            // through setModel with the result.
            postDelayed(runTask, 1000)
        }
    }

    override fun onDetachedFromWindow() {
        Log.d("<AuroraBoard>", "<ClimbView><onDetachedFromWindow> BEGIN")
        super.onDetachedFromWindow()
        // Cancels the pending featured-clear so that it does not run against a detached view.
        clearTimer()
        Log.d("<AuroraBoard>", "<ClimbView><onDetachedFromWindow> END")
    }

    private fun clearTimer() {
        // Removes the task whether it was posted while attached or queued while detached.
        removeCallbacks(runTask)
    }
}
