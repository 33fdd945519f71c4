/*
 * One difficulty level with its boulder and route display names and a listing flag.
 */
package com.galvira.auroraboard.model

class DifficultyGrade(
    val difficulty: Int,
    val boulderName: String,
    val routeName: String,
    val isListed: Boolean,
)
