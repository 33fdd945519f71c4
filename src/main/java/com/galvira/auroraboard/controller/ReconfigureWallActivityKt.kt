package com.galvira.auroraboard.controller

/**
 * startIntent writes the UUID under this key and climbUUID reads it back, so both must use the
 * same key.
 */
internal const val EXTRA_CLIMB_UUID: String = "com.galvira.tensionboard2.climbUUID"
