/*
 * Wall fields without uuid, createdAt or rejectionReasonCode; createWallFromWallDetails turns them
 * into a new Wall.
 */
package com.galvira.auroraboard.model

class WallDetails (
    val userId: Int,
    val name: String,
    val productId: Int,
    val isAdjustable: Boolean,
    val angle: Int,
    val layoutId: Int,
    val productSizeId: Int,
    val hsm: Int,
    val serialNumber: String?,
    val holdSetIds: Set<Int>
)
