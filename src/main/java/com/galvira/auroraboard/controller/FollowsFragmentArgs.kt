/*
 * Carries the four arguments of the follows screen and converts them to and from a Bundle or a
 * SavedStateHandle under the keys "type", "userID", "username" and "isVerified". The write methods
 * store each field under its key. The companion's read methods require every key to be present and
 * non-null and throw IllegalArgumentException otherwise, so toBundle followed by fromBundle gives
 * back an equal instance. FollowsType must be Parcelable or Serializable, or each method throws
 * UnsupportedOperationException.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable

public data class FollowsFragmentArgs(
  public val type: FollowsType,
  public val userID: Int,
  public val username: String,
  public val isVerified: Boolean
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    // The branch is chosen by the runtime class; a Kotlin enum class implements Serializable, so
    // an enum takes the putSerializable branch unless it also implements Parcelable.
    if (Parcelable::class.java.isAssignableFrom(FollowsType::class.java)) {
      result.putParcelable("type", this.type as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(FollowsType::class.java)) {
      result.putSerializable("type", this.type as Serializable)
    } else {
      throw UnsupportedOperationException(FollowsType::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    // The remaining fields are primitives or a String, which a Bundle stores directly without any
    // type check.
    result.putInt("userID", this.userID)
    result.putString("username", this.username)
    result.putBoolean("isVerified", this.isVerified)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    if (Parcelable::class.java.isAssignableFrom(FollowsType::class.java)) {
      // The same Parcelable-or-Serializable choice is made here because SavedStateHandle only
      // accepts values that a Bundle could hold.
      result.set("type", this.type as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(FollowsType::class.java)) {
      result.set("type", this.type as Serializable)
    } else {
      throw UnsupportedOperationException(FollowsType::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    result.set("userID", this.userID)
    result.set("username", this.username)
    result.set("isVerified", this.isVerified)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): FollowsFragmentArgs {
      // Without the app's class loader, the Bundle could fail to unmarshal the Parcelable or
      // Serializable value stored under "type".
      bundle.setClassLoader(FollowsFragmentArgs::class.java.classLoader)
      val __type : FollowsType?
      if (bundle.containsKey("type")) {
        if (Parcelable::class.java.isAssignableFrom(FollowsType::class.java) ||
            Serializable::class.java.isAssignableFrom(FollowsType::class.java)) {
          // bundle.get returns an untyped value; casting to the nullable type lets a stored null
          // pass the cast, so the check below can report it with a clear message.
          __type = bundle.get("type") as FollowsType?
        } else {
          throw UnsupportedOperationException(FollowsType::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__type == null) {
          throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
      }
      val __userID : Int
      if (bundle.containsKey("userID")) {
        // getInt returns 0 for a missing key, so only the containsKey check above turns an absent
        // userID into an error instead of a silent 0.
        __userID = bundle.getInt("userID")
      } else {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      val __username : String?
      if (bundle.containsKey("username")) {
        __username = bundle.getString("username")
        if (__username == null) {
          throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      val __isVerified : Boolean
      if (bundle.containsKey("isVerified")) {
        // getBoolean would return false for a missing key, so the presence check is what makes
        // this argument required.
        __isVerified = bundle.getBoolean("isVerified")
      } else {
        throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
      }
      return FollowsFragmentArgs(__type, __userID, __username, __isVerified)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): FollowsFragmentArgs {
      val __type : FollowsType?
      if (savedStateHandle.contains("type")) {
        if (Parcelable::class.java.isAssignableFrom(FollowsType::class.java) ||
            Serializable::class.java.isAssignableFrom(FollowsType::class.java)) {
          // The type check mirrors fromBundle, so both read paths reject the same argument
          // classes.
          __type = savedStateHandle.get<FollowsType?>("type")
        } else {
          throw UnsupportedOperationException(FollowsType::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__type == null) {
          throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
      }
      val __userID : Int?
      if (savedStateHandle.contains("userID")) {
        // SavedStateHandle stores boxed values, so Int and Boolean are read as nullable and
        // checked here, unlike the Bundle path, where getInt and getBoolean cannot yield null.
        __userID = savedStateHandle.get<Int?>("userID")
        if (__userID == null) {
          throw IllegalArgumentException("Argument \"userID\" of type integer does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      val __username : String?
      if (savedStateHandle.contains("username")) {
        __username = savedStateHandle.get<String?>("username")
        if (__username == null) {
          throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      val __isVerified : Boolean?
      if (savedStateHandle.contains("isVerified")) {
        __isVerified = savedStateHandle.get<Boolean?>("isVerified")
        if (__isVerified == null) {
          throw IllegalArgumentException("Argument \"isVerified\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
      }
      return FollowsFragmentArgs(__type, __userID, __username, __isVerified)
    }
  }
}
