package com.galvira.auroraboard.controller

// View holder types of the feed.
private const val HOLDER_FOOTER = 0

/**
 * Values only tell holder kinds apart and must stay distinct.
 */
private const val HOLDER_PROFILE = 1

private const val HOLDER_CLIMB = 2

private const val HOLDER_ASCENT = 3

private const val HOLDER_LIKE = 4

private const val HOLDER_FOLLOW = 5
