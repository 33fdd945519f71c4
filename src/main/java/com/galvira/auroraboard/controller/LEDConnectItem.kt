/*
 * Pairs an LED wall and an optional kit under a uuid; name prefers the kit's name over the wall's
 * display name.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.model.Kit

internal class LEDConnectItem(val uuid: String, val ledWall: LEDWall, val kit: Kit?) {
    val name: String
        get() = (kit?.name?: ledWall.displayName)
}
