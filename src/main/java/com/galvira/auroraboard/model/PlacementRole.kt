/*
 * Holds one placement role of a product, with its LED and screen colours.
 */
package com.galvira.auroraboard.model

class PlacementRole(
    val id: Int,
    val productId: Int,
    val position: Int,
    val name: String,
    val fullName: String,
    val ledColor: String,
    val screenColor: String
)
