/*
 * Builds the explicit intent that starts DelistClimbActivity, carrying the climb UUID and
 * ClimbType extras its onCreate requires.
 */
@file:JvmName("DelistClimbActivityKt")

package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import com.galvira.auroraboard.model.ClimbType

fun intentForDelistClimbActivity(context: Context, climbUUID: String, climbType: ClimbType): Intent {
    val intent = Intent(context, DelistClimbActivity::class.java)
    intent.putExtra("climbUUID", climbUUID)
    intent.putExtra("climbType", climbType)
    return intent
}
