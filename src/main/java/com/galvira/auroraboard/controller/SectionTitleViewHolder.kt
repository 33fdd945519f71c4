/*
 * Shows a SectionTitle in a RecyclerView row by writing its text into the row's label view. The
 * text is resolved with the row's own context.
 */
package com.galvira.auroraboard.controller

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R

internal class SectionTitleViewHolder(view: View): RecyclerView.ViewHolder(view) {
    private val label: TextView = view.findViewById(R.id.label)

    fun bind(item: SectionTitle) {
        label.text = item.getText(itemView.context)
    }
}
