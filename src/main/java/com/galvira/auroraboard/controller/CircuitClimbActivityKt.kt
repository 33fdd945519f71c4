/*
 * Shared extra key, request codes and menu id linking the circuit climb screen to its handlers.
 */
@file:JvmName("CircuitClimbActivityKt")

package com.galvira.auroraboard.controller

import android.view.Menu

internal const val EXTRA_CLIMB_UUID = "com.galvira.tensionboard2.climbUUID"
internal const val REQUEST_EDIT_CIRCUIT = 1
internal const val REQUEST_DELIST_CIRCUIT = 2

internal const val MENU_SAVE = Menu.FIRST
