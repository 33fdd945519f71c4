/*
 * Carries three required navigation arguments (userID, username and isVerified) and converts them
 * to and from a Bundle or a SavedStateHandle, using the property names as keys. Each reader checks
 * the keys in declaration order and throws IllegalArgumentException at the first one that is
 * absent, or for username, at a null value. The handle reader also rejects null for userID and
 * isVerified, because a handle reads every value as nullable. Equality and hashing cover all three
 * fields.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class LogbookMasterFragmentArgs(
  val userID: Int,
  val username: String,
  val isVerified: Boolean
) : NavArgs {
  /**
   * Writes each field under its own name, the same keys fromBundle reads, so a bundle produced
   * here reads back as an equal object.
   */
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("userID", this.userID)
    result.putString("username", this.username)
    result.putBoolean("isVerified", this.isVerified)
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("userID", this.userID)
    result.set("username", this.username)
    result.set("isVerified", this.isVerified)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as LogbookMasterFragmentArgs

    if (userID != other.userID) return false
    if (username != other.username) return false
    if (isVerified != other.isVerified) return false

    return true
  }

  /**
   * The fields are combined with multiplier 31. For userID 2, username "a" (hash 97) and
   * isVerified true: 2*31+97 = 159, then 159*31+1 = 4930.
   */
  override fun hashCode(): Int {
    var result = userID
    result = 31 * result + username.hashCode()
    result = 31 * result + if (isVerified) 1 else 0
    return result
  }

  override fun toString(): String {
    return "LogbookMasterFragmentArgs(userID=$userID, username=$username, isVerified=$isVerified)"
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LogbookMasterFragmentArgs {
      bundle.setClassLoader(LogbookMasterFragmentArgs::class.java.classLoader)
      val __userID : Int
      if (bundle.containsKey("userID")) {
        // The key is checked first because getInt returns 0 for a missing key.
        __userID = bundle.getInt("userID")
      } else {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      val __username : String?
      if (bundle.containsKey("username")) {
        // The key can be present with a null value, and username is non-null, so that case is
        // rejected separately from a missing key.
        __username = bundle.getString("username")
        if (__username == null) {
          throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      val __isVerified : Boolean
      if (bundle.containsKey("isVerified")) {
        // getBoolean returns false for a missing key, which is why presence is checked first.
        __isVerified = bundle.getBoolean("isVerified")
      } else {
        throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
      }
      return LogbookMasterFragmentArgs(__userID, __username, __isVerified)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
        LogbookMasterFragmentArgs {
      val __userID : Int?
      if (savedStateHandle.contains("userID")) {
        __userID = savedStateHandle["userID"]
        if (__userID == null) {
          throw IllegalArgumentException("Argument \"userID\" of type integer does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      val __username : String?
      if (savedStateHandle.contains("username")) {
        // The value is read as String? without a runtime type check, so a value of another type
        // under this key would only fail where it is used.
        __username = savedStateHandle["username"]
        if (__username == null) {
          throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      val __isVerified : Boolean?
      if (savedStateHandle.contains("isVerified")) {
        __isVerified = savedStateHandle["isVerified"]
        if (__isVerified == null) {
          throw IllegalArgumentException("Argument \"isVerified\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
      }
      return LogbookMasterFragmentArgs(__userID, __username, __isVerified)
    }
  }
}
