/*
 * Holds helpers shared by the circuit editor: a weighted spacer, the two intent-extra keys and the
 * standard colors.
 */
@file:JvmName("EditCircuitActivityKt")

package com.galvira.auroraboard.controller

import android.content.Context
import android.widget.LinearLayout
import android.widget.Space

internal fun flexibleHorizontalSpace(context: Context): Space = Space(context).apply {
    layoutParams = LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
}


internal const val EXTRA_CIRCUIT = "com.galvira.tensionboard2.label"

internal const val EXTRA_TITLE_RES = "com.galvira.tensionboard2.titleRes"

/**
 * Seven hex color strings with no leading '#', in button order.
 */
internal val stdColors = listOf("808080", "FF0000", "FF8000", "00CC00", "0000FF", "8000FF", "FF00FF")
