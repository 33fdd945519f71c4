/*
 * Holds the editable profile fields. The JvmName annotation keeps the Java getter named isPublic.
 */
package com.galvira.auroraboard.model

class ProfileDetails(
    val id: Int,
    val avatarAction: AvatarAction,
    val name: String,
    val emailAddress: String,
    val instagramUsername: String,
    @get:JvmName("isPublic") val isPublic: Boolean,
    val gymDetails: GymDetails?
)
