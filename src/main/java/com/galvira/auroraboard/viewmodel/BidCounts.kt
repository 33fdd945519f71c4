package com.galvira.auroraboard.viewmodel

/**
 * The attempt counts offered when logging an ascent or a bid: 1 to 100. The server defaults a
 * missing bid_count to 1, so 1 comes first.
 */
fun createBidCounts(): List<Int> = (1..100).toList()
