/*
 * Wraps the four navigation arguments of the beta-links screen in one value and converts it to and
 * from a Bundle or a SavedStateHandle. It uses the same keys the fragment reads. Both readers
 * require every key to be present, including the nullable instagramUsername, and throw
 * IllegalArgumentException if one is absent. Only instagramUsername may hold null.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class UserBetaLinksFragmentArgs(
  val userID: Int,
  val username: String,
  val isVerified: Boolean,
  val instagramUsername: String?
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("userID", this.userID)
    result.putString("username", this.username)
    result.putBoolean("isVerified", this.isVerified)
    // A null name is still written under its key, so fromBundle finds the key present and reads
    // null.
    result.putString("instagramUsername", this.instagramUsername)
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("userID", this.userID)
    result.set("username", this.username)
    result.set("isVerified", this.isVerified)
    // As in toBundle, the key is always set, even when the value is null.
    result.set("instagramUsername", this.instagramUsername)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): UserBetaLinksFragmentArgs {
      // The class loader is set on the bundle before any value is read from it.
      bundle.classLoader = UserBetaLinksFragmentArgs::class.java.classLoader
      val __userID : Int
      if (bundle.containsKey("userID")) {
        // containsKey is checked first because getInt returns 0 for an absent key and could not
        // signal a missing argument.
        __userID = bundle.getInt("userID")
      } else {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      val __username : String?
      if (bundle.containsKey("username")) {
        __username = bundle.getString("username")
        // The key may exist with a null value; username rejects this, while instagramUsername
        // below accepts it.
        if (__username == null) {
          throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      val __isVerified : Boolean
      if (bundle.containsKey("isVerified")) {
        // getBoolean would return false for an absent key, so the presence check above is what
        // enforces the requirement.
        __isVerified = bundle.getBoolean("isVerified")
      } else {
        throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
      }
      val __instagramUsername : String?
      if (bundle.containsKey("instagramUsername")) {
        // Null is accepted here and passed straight into the nullable property.
        __instagramUsername = bundle.getString("instagramUsername")
      } else {
        throw IllegalArgumentException("Required argument \"instagramUsername\" is missing and does not have an android:defaultValue")
      }
      return UserBetaLinksFragmentArgs(__userID, __username, __isVerified, __instagramUsername)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): UserBetaLinksFragmentArgs {
      // Declared nullable because the handle's get returns nullable values; null is then rejected,
      // since the property is a non-null Int.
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
        __username = savedStateHandle["username"]
        if (__username == null) {
          throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      val __isVerified : Boolean?
      if (savedStateHandle.contains("isVerified")) {
        // As with userID, a stored null is refused for the non-null Boolean property.
        __isVerified = savedStateHandle["isVerified"]
        if (__isVerified == null) {
          throw IllegalArgumentException("Argument \"isVerified\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
      }
      val __instagramUsername : String?
      if (savedStateHandle.contains("instagramUsername")) {
        // A present key holding null yields a null instagramUsername; only an absent key throws.
        __instagramUsername = savedStateHandle["instagramUsername"]
      } else {
        throw IllegalArgumentException("Required argument \"instagramUsername\" is missing and does not have an android:defaultValue")
      }
      return UserBetaLinksFragmentArgs(__userID, __username, __isVerified, __instagramUsername)
    }
  }
}
