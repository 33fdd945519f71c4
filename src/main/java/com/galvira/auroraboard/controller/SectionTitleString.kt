/*
 * A section title with fixed text; getText ignores the Context it receives.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.model.ProfileItem

class SectionTitleString(private val text: String): SectionTitle, ProfileItem {
    override fun getText(context: Context): String = text
}
