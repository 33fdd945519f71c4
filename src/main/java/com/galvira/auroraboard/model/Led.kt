/*
 * An LED's id, its product size id, its hole id and its position.
 */
package com.galvira.auroraboard.model

class Led(val id: Int, val productSizeId: Int, val holeId: Int, val position: Int)
