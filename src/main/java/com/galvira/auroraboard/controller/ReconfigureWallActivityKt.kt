package com.galvira.auroraboard.controller

/**
 * startIntent writes the UUID under this key and climbUUID reads it back, so both must use the
 * same key.
 */
