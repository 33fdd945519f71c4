package com.galvira.auroraboard.local

import android.content.Context

import com.galvira.auroraboard.model.ClimbPlacementMinimalData

/**
 * One LED wall found by a BluetoothService. name is the device name; displayName and serialNumber
 * are read from it.
 */
interface LEDWall {
    val name: String
    val displayName: String
    val serialNumber: String?

    fun getAPILevel(): Int

    fun connect(context: Context, wallMatchBits: WallMatchBits)

    fun disconnect()

    fun matches(wallMatchBits: WallMatchBits): Boolean

    fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String?)
}
