package com.galvira.auroraboard.view

/**
 * Log tag of the view package, in the same form as the "<AuroraBoard>" tags elsewhere.
 */
internal const val project_log_name = "<AuroraBoard>"
