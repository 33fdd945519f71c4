/*
 * Holds the extra key, the view-type constants and the angle label formatter shared by the angle
 * activity and its adapter.
 */
@file:JvmName("ClimbAngleActivityKt")

package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbSummary


internal const val EXTRA_IS_ADJUSTABLE = "com.galvira.tensionboard2.isAdjustable"

internal const val HOLDER_ANGLE_ESTABLISHED = 1

internal const val HOLDER_ANGLE_PROJECT = 2

internal const val HOLDER_ANGLE_DRAFT = 3

/**
 * Appends the localized SetAtAngle text when the angle equals the climb's own set angle; 40 with a
 * summary angle of 40 gives "40° (…)", while a null summary angle gives plain "40°".
 */
internal fun formatAngle(context: Context, angle: Int, climbSummary: ClimbSummary): String {
  val climbHoldSetupAngle = climbSummary.angle
  return "$angle\u00b0" + (if ((climbHoldSetupAngle != null) && (angle == climbHoldSetupAngle)) " (${context.getString(R.string.SetAtAngle)})" else "")
}
