package com.galvira.auroraboard.service

/**
 * Log tag of the service package, in the same form as the "<AuroraBoard>" tags elsewhere.
 */
internal const val project_log_name = "<AuroraBoard>"
