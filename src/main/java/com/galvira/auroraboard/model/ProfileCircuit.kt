/*
 * Holds a circuit listed on a profile, with its colour, item count and visibility flags.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ProfileCircuit(
    val uuid: String,
    val name: String,
    val description: String,
    val color: String,
    val count: Int,
    val isPublic: Boolean,
    val isListed: Boolean,
    val userID: Int,
    val createdAt: String
) : ProfileItem, Serializable
