/*
 * Wraps one non-null uuid navigation argument. It writes the uuid under the key "uuid" into a new
 * Bundle or SavedStateHandle and reads it back through the companion factories.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class CircuitFragmentArgs(
  val uuid: String
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("uuid", this.uuid)
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("uuid", this.uuid)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CircuitFragmentArgs {
      bundle.classLoader = CircuitFragmentArgs::class.java.classLoader
      val __uuid : String?
      if (bundle.containsKey("uuid")) {
        __uuid = bundle.getString("uuid")
        if (__uuid == null) {
          throw IllegalArgumentException("Argument \"uuid\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"uuid\" is missing and does not have an android:defaultValue")
      }
      return CircuitFragmentArgs(__uuid)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): CircuitFragmentArgs {
      val __uuid : String?
      if (savedStateHandle.contains("uuid")) {
        __uuid = savedStateHandle.get<String?>("uuid")
        if (__uuid == null) {
          throw IllegalArgumentException("Argument \"uuid\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"uuid\" is missing and does not have an android:defaultValue")
      }
      return CircuitFragmentArgs(__uuid)
    }
  }
}
