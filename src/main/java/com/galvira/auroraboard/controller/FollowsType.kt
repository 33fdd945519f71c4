package com.galvira.auroraboard.controller

/**
 * Which side of a user's follows a FollowsFragment lists.
 */
enum class FollowsType { FOLLOWERS, FOLLOWEES }
