/*
 * Carries the single required navigation argument, a Profile, under the key "profile". It converts
 * that argument to and from a Bundle or a SavedStateHandle. Each direction checks at runtime,
 * through reflection, whether Profile implements Parcelable or Serializable and stores it in that
 * form. If Profile implements neither, the call throws UnsupportedOperationException. Reading back
 * throws IllegalArgumentException when the key is absent or holds null.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.galvira.auroraboard.model.Profile
import java.io.Serializable

data class ProfileFragmentArgs(
	val profile: Profile
) : NavArgs {
	fun toBundle(): Bundle {
		val result = Bundle()
		// Parcelable is checked first, so a Profile implementing both interfaces is stored as a
		// Parcelable.
		if (Parcelable::class.java.isAssignableFrom(Profile::class.java)) {
			result.putParcelable("profile", this.profile as Parcelable)
		} else if (Serializable::class.java.isAssignableFrom(Profile::class.java)) {
			result.putSerializable("profile", this.profile as Serializable)
		} else {
			throw UnsupportedOperationException(Profile::class.java.name +
					" must implement Parcelable or Serializable or must be an Enum.")
		}
		return result
	}

	fun toSavedStateHandle(): SavedStateHandle {
		val result = SavedStateHandle()
		if (Parcelable::class.java.isAssignableFrom(Profile::class.java)) {
			result.set("profile", this.profile as Parcelable)
		} else if (Serializable::class.java.isAssignableFrom(Profile::class.java)) {
			result.set("profile", this.profile as Serializable)
		} else {
			throw UnsupportedOperationException(Profile::class.java.name +
					" must implement Parcelable or Serializable or must be an Enum.")
		}
		return result
	}

	companion object {
		@JvmStatic
		fun fromBundle(bundle: Bundle): ProfileFragmentArgs {
			// The bundle needs a class loader that can see Profile before it can unmarshal a
			// parcelled value.
			bundle.classLoader = ProfileFragmentArgs::class.java.classLoader
			val __profile : Profile?
			if (bundle.containsKey("profile")) {
				if (Parcelable::class.java.isAssignableFrom(Profile::class.java) ||
						Serializable::class.java.isAssignableFrom(Profile::class.java)) {
					// bundle.get returns the stored object whichever form was used, so one cast
					// covers both cases.
					__profile = bundle.get("profile") as Profile?
				} else {
					throw UnsupportedOperationException(Profile::class.java.name +
							" must implement Parcelable or Serializable or must be an Enum.")
				}
				if (__profile == null) {
					throw IllegalArgumentException("Argument \"profile\" is marked as non-null but was passed a null value.")
				}
			} else {
				throw IllegalArgumentException("Required argument \"profile\" is missing and does not have an android:defaultValue")
			}
			return ProfileFragmentArgs(__profile)
		}

		@JvmStatic
		fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ProfileFragmentArgs {
			val __profile : Profile?
			if (savedStateHandle.contains("profile")) {
				if (Parcelable::class.java.isAssignableFrom(Profile::class.java) ||
						Serializable::class.java.isAssignableFrom(Profile::class.java)) {
					// The value's type is inferred from __profile, so no explicit cast is written.
					__profile = savedStateHandle["profile"]
				} else {
					throw UnsupportedOperationException(Profile::class.java.name +
							" must implement Parcelable or Serializable or must be an Enum.")
				}
				if (__profile == null) {
					throw IllegalArgumentException("Argument \"profile\" is marked as non-null but was passed a null value")
				}
			} else {
				throw IllegalArgumentException("Required argument \"profile\" is missing and does not have an android:defaultValue")
			}
			return ProfileFragmentArgs(__profile)
		}
	}
}
