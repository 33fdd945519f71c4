/*
 * Draws an image button with an optional text badge: a gray rounded shape holding bold white text
 * near the top-left corner, with every size derived from the canvas width. Setting the text forces
 * a redraw, and null text leaves only the plain button.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatImageButton

class BadgeImageButton(context: Context, attrs: AttributeSet) : AppCompatImageButton(context, attrs) {

    private var badgeText: String? = null

    fun setBadgeText(text: String?) {
        badgeText = text
        invalidate() // Force a redraw whenever this is changed
    }

    override fun onDraw(canvas: Canvas?) {

        Log.d(project_log_name, "<drawing><BadgeImageButton><onDraw> BEGIN")

        if (canvas == null) {
            Log.d(project_log_name, "<drawing><BadgeImageButton><onDraw> END The canvas object is null. Bailing out.")
            return
        }

        // The button image is drawn first so that the badge paints over it.
        super.onDraw(canvas)

        val text = badgeText

        if (text == null) {
            Log.d(project_log_name, "<drawing><BadgeImageButton> END Badge text is null. No need to draw badge. Bailing out.")
            return
        }

        Log.d(project_log_name, "<drawing><drawCircle> Badge text is \"${text}\".")

        val w: Float = canvas.getWidth().toFloat()
        val h: Float = canvas.getHeight().toFloat()

        // For example, a 160px-wide canvas gives 10px of padding and 40px text.
        val textPadding: Float = w / 16f // useful for creating a more square background frame around the text
        val textSize = textPadding * 4f // how big the text should be

        val textPaint = Paint().apply {
            color = Color.WHITE
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            this.textSize = textSize
        }

        val textBoundingRect: Rect = Rect()
        // The bounds are measured from the baseline origin, so top is usually negative and left
        // can be nonzero.
        textPaint.getTextBounds(text, 0, text.length, textBoundingRect)

        val textWidth: Float = (textBoundingRect.right - textBoundingRect.left).toFloat()
        val textHeight: Float = (textBoundingRect.bottom - textBoundingRect.top).toFloat()

        var rectWidth: Float = (2*textPadding) + textWidth
        var rectHeight: Float = (2*textPadding) + textHeight
        var rectOffsetX: Float = 0f

        // For short text the box can be taller than it is wide. With padding 10 and text measuring
        // 20 by 28, the box is 40 by 48, so its width becomes 48 and the text shifts 4px right to
        // stay centred.
        if (rectWidth < rectHeight) {
            // Force the rectangle to be basically a square, so we get a perfect circle later on
            rectOffsetX = (rectHeight-rectWidth) / 2f
            rectWidth = rectHeight
        }

        val left = 0.1f * w
        val right = left + rectWidth
        val top: Float = 0.1f * h
        val bottom = top + rectHeight

        // Using half the height as the radius rounds the ends fully, which gives a circle when the
        // box is square and a pill shape otherwise.
        val cornerRadius = (bottom - top) / 2f // For making a perfect soft-square!

        val rect = RectF(left, top, right, bottom)

        val bkgPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.GRAY
        }

        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bkgPaint)
        // Subtracting the bounds' left and top places the glyphs' visible box exactly at the
        // padded corner rather than at the baseline.
        canvas.drawText(text, (left + textPadding + rectOffsetX - textBoundingRect.left), (top + textPadding - textBoundingRect.top), textPaint)

        Log.d(project_log_name, "<drawing><BadgeImageButton><onDraw> END")
    }
}
