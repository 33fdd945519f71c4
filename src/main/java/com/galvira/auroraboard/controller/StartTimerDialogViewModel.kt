package com.galvira.auroraboard.controller

import com.galvira.auroraboard.view.displayMilliseconds

/** The intervals offered by StartTimerDialogFragment, in seconds, each named as the timer shows it. */
class StartTimerDialogViewModel {
    val options: List<IntervalOption> =
        listOf(15, 30, 45, 60, 90, 120, 180, 240, 300).map { IntervalOption(it, displayMilliseconds(it * 1000)) }
}
