/*
 * Holds a product with optional minimum and maximum counts per frame.
 */
package com.galvira.auroraboard.model

class Product(
    val id: Int,
    val name: String,
    val isListed: Boolean,
    val minCountInFrame: Int?,
    val maxCountInFrame: Int?
)
