package com.galvira.auroraboard.model

/**
 * An ascent can be saved once it has both a quality (stars) and a difficulty (grade).
 */
interface AscentSavable {
    val quality: Int?
    fun setQuality(value: Int?) {}
    val difficulty: Int?
    fun setDifficulty(value: Int?) {}
    fun isSavable(): Boolean = quality != null && difficulty != null
}
