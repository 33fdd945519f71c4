/*
 * Copies a Wall's fields into WallDetails, dropping uuid, createdAt and rejectionReasonCode.
 */
@file:JvmName("WallDetailsKt")

package com.galvira.auroraboard.model

fun createWallDetailsFromWall(wall: Wall): WallDetails = WallDetails(
    wall.userId,
    wall.name,
    wall.productId,
    wall.isAdjustable,
    wall.angle,
    wall.layoutId,
    wall.productSizeId,
    wall.hsm,
    wall.serialNumber,
    wall.holdSetIds
)
