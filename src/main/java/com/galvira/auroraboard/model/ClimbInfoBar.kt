package com.galvira.auroraboard.model

/**
 * One bar of a climb info chart: x is the quality or difficulty, y its count.
 */
class ClimbInfoBar(val x: Int, y: Int) {
    var y: Int = y
        private set

    fun increment() {
        y += 1
    }
}
