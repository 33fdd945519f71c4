/*
 * Builds a circuit list row entirely in code, as a horizontal LinearLayout whose five children are
 * made in init and added in a fixed order. setItem fills the row from an Item and clearItem blanks
 * it. init calls clearItem, so a fresh row shows nothing until it is bound. The edit and delete
 * buttons stay hidden until a listener is set, and setting null hides them again. The click
 * handlers read the listener fields when a button is clicked, so a listener can be swapped at any
 * time without rebuilding the row.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One row of a circuit list: a swatch of the circuit's colour, its name, a tick for the selection
 * and, when listeners are set, edit and delete buttons. The row itself does not toggle the
 * selection; the owner does that on click and binds the item again.
 */
class CircuitPickerItemView(context: Context) : LinearLayout(context) {

    /**
     * setItem reads selected, and the row itself never writes it.
     */
    interface Item {
        val name: String
        val color: String? // hex without the leading '#'
        var selected: Boolean
    }

    interface OnEditListener {
        fun onEdit()
    }

    interface OnDeleteListener {
        fun onDelete()
    }

    private val swatch: View
    private val nameLabel: TextView
    private val checkBox: CheckBox
    private val editButton: ImageButton
    private val deleteButton: ImageButton
    /**
     * These are null until set; the button click lambdas read them on every click, so a later set
     * takes effect at once.
     */
    private var onEditListener: OnEditListener? = null
    private var onDeleteListener: OnDeleteListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // RecyclerView layout params let the row fill the list's width when it is used as an item
        // view.
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        val padding = pixelsFromDeviceIndependentPixels(context, 16f).toInt()
        // The left padding is the full 16dp, and top, right and bottom get half of it as an Int.
        // For example, a 42px padding gives 21px, and an odd value rounds down.
        setPadding(padding, padding / 2, padding / 2, padding / 2)
        // Keeps every row at least 56dp tall, even when the name is empty.
        minimumHeight = pixelsFromDeviceIndependentPixels(context, 56f).toInt()
        isClickable = true
        isFocusable = true
        // Uses the theme's selectable item background for click feedback; if the attribute does
        // not resolve, the background is left unchanged.
        TypedValue().also {
            if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true)) {
                setBackgroundResource(it.resourceId)
            }
        }

        // The swatch is a 16dp circle, and setItem later colours this same GradientDrawable.
        val swatchSize = pixelsFromDeviceIndependentPixels(context, 16f).toInt()
        swatch = View(context).apply {
            layoutParams = LayoutParams(swatchSize, swatchSize).also { it.marginEnd = padding }
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
        }
        nameLabel = TextView(context).apply {
            // A zero width with weight 1 gives the name all the space the fixed-size siblings
            // leave, which pushes the tick and the buttons to the end.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        // The tick only shows the selection; clicks go to the row.
        checkBox = CheckBox(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            isClickable = false
            isFocusable = false
        }
        editButton = ImageButton(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            setImageResource(android.R.drawable.ic_menu_edit)
            setBackgroundColor(Color.TRANSPARENT)
            // GONE rather than INVISIBLE, so the button takes no space until a listener is set.
            visibility = View.GONE
            setOnClickListener { onEditListener?.onEdit() }
        }
        deleteButton = ImageButton(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            setImageResource(android.R.drawable.ic_menu_delete)
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.GONE
            setOnClickListener { onDeleteListener?.onDelete() }
        }
        // The order of these adds fixes the order of the children on screen, from start to end.
        addView(swatch)
        addView(nameLabel)
        addView(checkBox)
        addView(editButton)
        addView(deleteButton)
        // init calls this so a row shown before any setItem has no name, swatch or tick.
        clearItem()
    }

    /**
     * Sets every field the row shows, so a reused row keeps nothing from its previous item. It
     * leaves the edit and delete buttons alone, because their visibility follows the listeners.
     */
    fun setItem(item: Item) {
        nameLabel.text = item.name
        // Color.parseColor throws IllegalArgumentException for text that is not a valid colour;
        // "FF0000" becomes "#FF0000".
        val color = item.color
        if (color == null) {
            // INVISIBLE keeps the swatch's space, so names line up whether or not an item has a
            // colour.
            swatch.visibility = View.INVISIBLE
        } else {
            // Stored colours are hex without '#', as elsewhere (see setCircuitChipColors).
            (swatch.background as GradientDrawable).setColor(Color.parseColor("#$color"))
            swatch.visibility = View.VISIBLE
        }
        checkBox.isChecked = item.selected
        // The tick is made visible again here because clearItem hides it.
        checkBox.visibility = View.VISIBLE
    }

    /**
     * Blanks the row but leaves the listeners and the button visibility as they are.
     */
    fun clearItem() {
        nameLabel.text = ""
        swatch.visibility = View.INVISIBLE
        checkBox.isChecked = false
        checkBox.visibility = View.INVISIBLE
    }

    /**
     * A non-null listener shows the edit button, and null clears the listener and hides the
     * button.
     */
    fun setOnEditListener(listener: OnEditListener?) {
        onEditListener = listener
        editButton.visibility = if (listener == null) View.GONE else View.VISIBLE
    }

    /**
     * Follows the same rule as setOnEditListener, here for the delete button.
     */
    fun setOnDeleteListener(listener: OnDeleteListener?) {
        onDeleteListener = listener
        deleteButton.visibility = if (listener == null) View.GONE else View.VISIBLE
    }
}
