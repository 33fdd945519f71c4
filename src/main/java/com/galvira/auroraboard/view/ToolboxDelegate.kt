package com.galvira.auroraboard.view

// The object a Toolbox talks back to.
interface ToolboxDelegate {
    fun onFrameChanged(frame: Int)
    fun onFramesPaceChanged(framesPace: Int)
    fun onToolboxUnitsChanged(units: ToolboxUnits)
}
