/*
 * A section title whose text is looked up from a string resource id each time getText runs.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.model.ProfileItem

class SectionTitleID(private val id: Int): SectionTitle, ProfileItem {
    override fun getText(context: Context): String = context.getString(id)
}
