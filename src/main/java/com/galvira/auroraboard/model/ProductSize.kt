/*
 * Holds one size of a product, with its four edge bounds, listing position and image file name.
 */
package com.galvira.auroraboard.model

class ProductSize(
    val id: Int,
    val productId: Int,
    val edgeLeft: Int,
    val edgeRight: Int,
    val edgeBottom: Int,
    val edgeTop: Int,
    val name: String,
    val description: String,
    val imageFilename: String,
    val position: Int,
    val isListed: Boolean
)
