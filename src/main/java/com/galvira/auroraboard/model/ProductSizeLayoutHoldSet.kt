/*
 * Links a product size and a layout to a hold set.
 */
package com.galvira.auroraboard.model

class ProductSizeLayoutHoldSet(
    val id: Int,
    val productSizeId: Int,
    val layoutId: Int,
    val setId: Int,
    val imageFilename: String,
    val isListed: Boolean
)
