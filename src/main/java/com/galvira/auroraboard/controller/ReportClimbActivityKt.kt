/*
 * Launches ReportClimbActivity with the two extras it requires.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import com.galvira.auroraboard.model.ClimbType
import java.io.Serializable

fun startReportClimbActivity(context: Context, climbUUID: String, climbType: ClimbType) {

    // intent

    val intent = Intent(context, ReportClimbActivity::class.java)
    intent.putExtra("climbUUID", climbUUID)
    // The cast picks the Serializable overload, so ReportClimbActivity can read the value back
    // with getSerializableExtra.
    intent.putExtra("climbType", climbType as Serializable)

    context.startActivity(intent)

}
