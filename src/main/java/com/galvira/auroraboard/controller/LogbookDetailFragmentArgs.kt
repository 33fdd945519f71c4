/*
 * Carries the single userID navigation argument and converts it to and from a Bundle or a
 * SavedStateHandle under the key "userID". The two readers throw IllegalArgumentException when the
 * key is absent, and the handle reader also throws when the stored value is null. Equality,
 * hashing and text form all depend only on userID.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class LogbookDetailFragmentArgs(
  val userID: Int
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("userID", this.userID)
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("userID", this.userID)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as LogbookDetailFragmentArgs

    if (userID != other.userID) return false

    return true
  }

  override fun hashCode(): Int {
    // With userID as the only field, the hash is the id itself, so userID 42 hashes to 42.
    return userID
  }

  override fun toString(): String {
    return "LogbookDetailFragmentArgs(userID=$userID)"
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LogbookDetailFragmentArgs {
      // Sets the bundle's class loader to this class's loader before reading from it.
      bundle.setClassLoader(LogbookDetailFragmentArgs::class.java.classLoader)
      val __userID : Int
      if (bundle.containsKey("userID")) {
        // The key is checked first because getInt returns 0 for a missing key, which would hide an
        // absent argument.
        __userID = bundle.getInt("userID")
      } else {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      return LogbookDetailFragmentArgs(__userID)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): LogbookDetailFragmentArgs {
      val __userID : Int?
      if (savedStateHandle.contains("userID")) {
        __userID = savedStateHandle["userID"]
        if (__userID == null) {
          throw IllegalArgumentException("Argument \"userID\" of type integer does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      return LogbookDetailFragmentArgs(__userID)
    }
  }
}
