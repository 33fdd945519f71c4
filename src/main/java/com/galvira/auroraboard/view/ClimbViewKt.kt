/*
 * Draws hold markers and their text labels onto a canvas holding a wall image. drawShape is the
 * entry point: it picks an outline shape from the hold's role when colorBlind is set, or a plain
 * circle otherwise, then draws the label. Every shape is sized from the Circle's radius and
 * centred on its x and y, and is stroked with whatever Paint the caller passes in, such as one
 * from paintForShape. The label is a filled rounded box in the hold's colour, kept inside the
 * bitmap's width and moved below the hold when there is no room above it.
 */
package com.galvira.auroraboard.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log

/**
 * Stroke style makes every shape an outline, so the wall image under the hold stays visible.
 */
internal fun paintForShape(color: Int, strokeWidth: Float): Paint {
    val paint = Paint()
    paint.style = Paint.Style.STROKE
    paint.color = color
    paint.strokeWidth = strokeWidth

    return paint
}

private fun drawTriangle(canvas: Canvas, circle: Circle, paint: Paint) {
    Log.d("<AuroraBoard>", "<drawing><drawTriangle> BEGIN")

    val radius = circle.radius

    // The triangle's tips sit on a circle 1.2 times the hold radius, so it reaches past the hold's
    // own outline.
    val end: Float = radius * 1.2F

    // cos 30° and sin 30° give the lower corners of an equilateral triangle whose top corner is
    // straight above the centre; for radius 10, end is 12 and the corners sit 10.39 to each side
    // and 6 below the centre.
    val lowerLeft = 0.866F * end
    val lowerRight = 0.5F * end

    val path = Path()

    path.moveTo(circle.x, circle.y - end)
    path.lineTo(circle.x + lowerLeft, circle.y + lowerRight)
    path.lineTo(circle.x - lowerLeft, circle.y + lowerRight)
    path.lineTo(circle.x, circle.y - end)

    canvas.drawPath(path, paint)

    Log.d("<AuroraBoard>", "<drawing><drawTriangle> END")
}

private fun drawSquare(canvas: Canvas, circle: Circle, paint: Paint) {
    Log.d("<AuroraBoard>", "<drawing><drawSquare> BEGIN")

    // Half the side of the square; radius 20 gives a square about 36.8 pixels wide.
    val end: Float = 0.9191F * circle.radius

    val path = Path()

    path.moveTo(circle.x - end, circle.y - end)
    path.lineTo(circle.x + end, circle.y - end)
    path.lineTo(circle.x + end, circle.y + end)
    path.lineTo(circle.x - end, circle.y + end)
    path.lineTo(circle.x - end, circle.y - end)

    canvas.drawPath(path, paint)

    Log.d("<AuroraBoard>", "<drawing><drawSquare> END")
}

private fun drawDiamond(canvas: Canvas, circle: Circle, paint: Paint) {
    Log.d("<AuroraBoard>", "<drawing><drawTriangle> BEGIN")

    val vertical: Float = 1.0F * circle.radius
    // Wider than tall, so the diamond is stretched horizontally: radius 20 gives 50 by 40.
    val horizontal: Float = 1.25F * circle.radius

    val path = Path()

    path.moveTo(circle.x - horizontal, circle.y)
    path.lineTo(circle.x, circle.y - vertical)
    path.lineTo(circle.x + horizontal, circle.y)
    path.lineTo(circle.x, circle.y + vertical)
    path.lineTo(circle.x - horizontal, circle.y)

    canvas.drawPath(path, paint)

    Log.d("<AuroraBoard>", "<drawing><drawTriangle> END")
}

private fun drawCircle(canvas: Canvas, circle: Circle, paint: Paint) {
    Log.d("<AuroraBoard>", "<drawing><drawCircle> BEGIN")

    canvas.drawCircle(circle.x, circle.y, circle.radius, paint)

    Log.d("<AuroraBoard>", "<drawing><drawCircle> END")
}

internal fun drawShape(
        canvas: Canvas,
        circle: Circle,
        wallBitmap: Bitmap,
        colorBlind: Boolean,
        paint: Paint)
{

    Log.d("<AuroraBoard>", "<drawing><drawCircle> BEGIN")

    val roleName = circle.roleName

    // Shapes stand in for role colours only in colour-blind mode; any other role, or a null role,
    // falls back to a circle.
    if (colorBlind && roleName == "start") {
        drawSquare(canvas, circle, paint)
    } else if (colorBlind && roleName == "finish") {
        drawTriangle(canvas, circle, paint)
    } else if (colorBlind && roleName == "foot") {
        drawDiamond(canvas, circle, paint)
    } else {
        drawCircle(canvas, circle, paint)
    }

    // Called for every hold; drawLabel itself returns early when there is no text.
    drawLabel(canvas, circle, wallBitmap)

    Log.d("<AuroraBoard>", "<drawing><drawCircle> END")
}

private fun drawLabel(canvas: Canvas, circle: Circle, wallBitmap: Bitmap) {
    Log.d("<AuroraBoard>", "<drawing><drawLabel> BEGIN")

    val text = circle.labelText

    if (text == null) {
        Log.d("<AuroraBoard>", "<drawing><drawLabel> END Label text is null. No need to draw label. Bailing out.")
        return
    }

    Log.d("<AuroraBoard>", "<drawing><drawLabel> Label text is \"$text\".")

    val textColor: Int = Color.WHITE
    val labelBackgroundPadding: Float = 20F
    val labelHeight: Float = 10F

    val textPaint = Paint()
    textPaint.color = textColor
    textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    textPaint.textSize = 50F

    val textSize = Rect()
    // Bounds are relative to the text baseline, so top is usually negative.
    textPaint.getTextBounds(text, 0, text.length, textSize)

    val textWidth = (textSize.right - textSize.left).toFloat()
    val textHeight = (textSize.bottom - textSize.top).toFloat()

    val boxTextWidth = textWidth + (2 * labelBackgroundPadding)
    val boxTextHeight = textHeight + (2 * labelBackgroundPadding)

    val boxTextLeft = circle.x - (boxTextWidth / 2F)
    val boxTextRight = boxTextLeft + boxTextWidth


    // Keep label's bounding box inside image dimensions
    val currentBoxTextLeft: Float
    val currentBoxTextRight: Float

    // Example: circle.x 30 and a 100-pixel-wide text give a 140-pixel box starting at -40, which
    // is shifted to span 0 to 140. A box wider than the bitmap keeps its width and still spills
    // over.
    if (boxTextLeft < 0) {
        currentBoxTextLeft = 0F
        currentBoxTextRight = boxTextWidth
    } else if (boxTextRight > wallBitmap.width) {
        currentBoxTextRight = wallBitmap.width.toFloat()
        currentBoxTextLeft = wallBitmap.width - boxTextWidth
    } else {
        currentBoxTextLeft = boxTextLeft
        currentBoxTextRight = boxTextRight
    }


    // Y grows downward, so labelTop is the box edge nearest the hold and labelBottom, being
    // smaller, is its upper edge.
    val labelTop = circle.y - circle.radius - labelHeight
    val labelBottom = labelTop - boxTextHeight


    // Keep label's top inside image dimensions
    val currentLabelTop: Float
    val currentLabelBottom: Float

    // Example: y 50, radius 20 and a 76-pixel-high box give labelBottom -56, so the box moves
    // under the hold and spans 80 to 156.
    if (labelBottom < 0F) {
        currentLabelBottom = circle.y + circle.radius + labelHeight
        currentLabelTop = currentLabelBottom + boxTextHeight
    } else {
        currentLabelBottom = labelBottom
        currentLabelTop = labelTop
    }

    val backgroundPaint = Paint()
    backgroundPaint.style = Paint.Style.FILL
    backgroundPaint.color = circle.color
    canvas.drawRoundRect(
            RectF(currentBoxTextLeft, currentLabelBottom, currentBoxTextRight, currentLabelTop), labelBackgroundPadding, labelBackgroundPadding, backgroundPaint)

    canvas.drawText(
            text,
            currentBoxTextLeft + labelBackgroundPadding - textSize.left,
            currentLabelBottom + labelBackgroundPadding - textSize.top,
            textPaint)

    Log.d("<AuroraBoard>", "<drawing><drawLabel> END")
}
