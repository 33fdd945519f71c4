package com.galvira.auroraboard.controller

// View holder types of the feed.

/**
 * Values only tell holder kinds apart and must stay distinct.
 */
internal const val HOLDER_PROFILE = 1

internal const val HOLDER_ASCENT = 3

internal const val HOLDER_LIKE = 4

internal const val HOLDER_FOLLOW = 5
