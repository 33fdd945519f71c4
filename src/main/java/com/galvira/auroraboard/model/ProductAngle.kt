/*
 * Pairs a product id with one angle.
 */
package com.galvira.auroraboard.model

class ProductAngle(val productId: Int, val angle: Int)
