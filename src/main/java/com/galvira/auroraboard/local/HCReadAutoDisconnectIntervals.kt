package com.galvira.auroraboard.local

import com.galvira.auroraboard.model.AutoDisconnectInterval

/**
 * The auto disconnect choices offered in the settings. Intervals are in seconds; null never
 * disconnects.
 */
fun hcReadAutoDisconnectIntervals(): List<AutoDisconnectInterval> =
    listOf(
        AutoDisconnectInterval(null, "Never"),
        AutoDisconnectInterval(5 * 60, "5 minutes"),
        AutoDisconnectInterval(10 * 60, "10 minutes"),
        AutoDisconnectInterval(30 * 60, "30 minutes"),
        AutoDisconnectInterval(60 * 60, "60 minutes")
    )
