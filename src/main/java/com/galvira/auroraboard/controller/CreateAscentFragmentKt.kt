package com.galvira.auroraboard.controller

import java.text.DateFormat

// Request codes of the pickers opened by CreateAscentFragment and CreateBidFragment (REQUEST_ANGLE is shared).
internal const val REQUEST_DATE = 20
internal const val REQUEST_TIME = 21
internal const val REQUEST_BID_COUNT = 22
internal const val REQUEST_DIFFICULTY = 23

// How CreateAscentFragment and CreateBidFragment show when the climb was climbed.
internal val dateFormatter: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
internal val timeFormatter: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
