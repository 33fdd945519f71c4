/*
 * A single request code, 4, set apart from the picker codes 20 to 23.
 */
package com.galvira.auroraboard.controller

internal const val REQUEST_SET_CLIMB_DETAILS = 4
