package com.galvira.auroraboard.controller

import android.content.Context

/**
 * A section title row; the text is resolved with the context of the view showing it.
 */
interface SectionTitle {
    fun getText(context: Context): String
}
