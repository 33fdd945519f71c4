/*
 * Shared helpers for Climb2Fragment: the request codes its activity results are dispatched on, the
 * Bluetooth permissions asked for on Android 12 and later, a one-button alert, the rule for which
 * climbs a user may see, and navigation to a profile screen.
 */
package com.galvira.auroraboard.controller

import android.Manifest
import android.content.Context

import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import androidx.navigation.NavOptions

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Profile

/**
 * onActivityResult dispatches on these codes, so each must stay distinct.
 */
const val REQUEST_ANGLE = 1
const val REQUEST_CREATE_ASCENT = 2
const val REQUEST_CREATE_BID = 3
const val REQUEST_LED_CONNECT = 5
const val REQUEST_SET_CLIMB = 6
const val REQUEST_PUBLISH_CLIMB = 7
const val REQUEST_DELIST_CLIMB = 8
const val REQUEST_CIRCUIT_CLIMB = 9
const val REQUEST_RECONFIGURE_WALL = 10

/**
 * Both permissions are requested together, and the grant counts only when every one is given.
 */
private val desiredBluetoothPermission = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

/**
 * Does nothing without a context. The single button just dismisses the dialog, and title and
 * button default to string resources.
 */
fun simpleAlert(context: Context?, title: Int = R.string.Alert, message: Int, button: Int = R.string.OK) {
    if (context != null) {
        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(context.getString(title))
        alertDialog.setMessage(context.getString(message))
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(button)) { _, _ -> }
        alertDialog.show()
    }
}

/**
 * Returns the same array on every call.
 */
fun getDesiredBluetoothPermission() = desiredBluetoothPermission

/**
 * A listed climb is visible to all users, and a draft only to its setter: a draft by user 7 is
 * visible to 7 and not to 9.
 */
internal fun climbCanBeSeen(climb: Climb, userId: Int): Boolean {
    return (!climb.isDraft) || (climb.setterId == userId)
}

/**
 * Passes the profile through the generated ProfileFragmentArgs bundle, sliding in from the right
 * and back out to the right on pop.
 */
fun navToProfile(navController: NavController, profile: Profile) {
    val bundle = ProfileFragmentArgs(profile).toBundle()
    val navOptions = NavOptions.Builder()
        .setEnterAnim(R.anim.slide_in_right)
        .setExitAnim(R.anim.slide_out_left)
        .setPopEnterAnim(R.anim.slide_in_left)
        .setPopExitAnim(R.anim.slide_out_right)
        .build()
    navController.navigate(R.id.profile_destination, bundle, navOptions)
}
