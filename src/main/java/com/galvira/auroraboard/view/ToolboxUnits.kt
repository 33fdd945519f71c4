package com.galvira.auroraboard.view

// Stored by ordinal, so the order of the entries matters.
enum class ToolboxUnits {
    Frames,
    Seconds
}
