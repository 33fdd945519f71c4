/*
 * Carries the single required Wall argument of the exhibits screen between navigation and the
 * fragment. toBundle and toSavedStateHandle store the wall under the key "wall", as a Parcelable
 * when Wall implements it and otherwise as a Serializable, and fromBundle and fromSavedStateHandle
 * read it back from that key. Both readers throw IllegalArgumentException when the key is absent
 * or holds null. Every method throws UnsupportedOperationException if Wall implements neither
 * interface.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.galvira.auroraboard.model.Wall
import java.io.Serializable

data class ExhibitsFragmentArgs(
	val wall: Wall
) : NavArgs {
	@Suppress("CAST_NEVER_SUCCEEDS")
	fun toBundle(): Bundle {
		val result = Bundle()
		// Parcelable is checked first, so a Wall implementing both interfaces is written as
		// Parcelable.
		if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
			result.putParcelable("wall", this.wall as Parcelable)
		} else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
			result.putSerializable("wall", this.wall as Serializable)
		} else {
			throw UnsupportedOperationException(Wall::class.java.name +
					" must implement Parcelable or Serializable or must be an Enum.")
		}
		return result
	}

	@Suppress("CAST_NEVER_SUCCEEDS")
	fun toSavedStateHandle(): SavedStateHandle {
		val result = SavedStateHandle()
		if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
			result.set("wall", this.wall as Parcelable)
		} else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
			result.set("wall", this.wall as Serializable)
		} else {
			throw UnsupportedOperationException(Wall::class.java.name +
					" must implement Parcelable or Serializable or must be an Enum.")
		}
		return result
	}

	companion object {
		@JvmStatic
		fun fromBundle(bundle: Bundle): ExhibitsFragmentArgs {
			// The bundle's class loader is set to this class's loader so a parcelled Wall can be
			// rebuilt from app classes when it is read.
			bundle.classLoader = ExhibitsFragmentArgs::class.java.classLoader
			val __wall : Wall?
			if (bundle.containsKey("wall")) {
				if (Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
						Serializable::class.java.isAssignableFrom(Wall::class.java)) {
					// Read with the untyped get and a cast, which works for either storage form
					// chosen by toBundle.
					__wall = bundle.get("wall") as Wall?
				} else {
					throw UnsupportedOperationException(Wall::class.java.name +
							" must implement Parcelable or Serializable or must be an Enum.")
				}
				// A present key mapped to null is rejected separately from a missing key, so the
				// returned args always hold a non-null wall.
				if (__wall == null) {
					throw IllegalArgumentException("Argument \"wall\" is marked as non-null but was passed a null value.")
				}
			} else {
				throw IllegalArgumentException("Required argument \"wall\" is missing and does not have an android:defaultValue")
			}
			return ExhibitsFragmentArgs(__wall)
		}

		@JvmStatic
		fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
				ExhibitsFragmentArgs {
			val __wall : Wall?
			if (savedStateHandle.contains("wall")) {
				if (Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
						Serializable::class.java.isAssignableFrom(Wall::class.java)) {
					__wall = savedStateHandle.get<Wall?>("wall")
				} else {
					throw UnsupportedOperationException(Wall::class.java.name +
							" must implement Parcelable or Serializable or must be an Enum.")
				}
				if (__wall == null) {
					throw IllegalArgumentException("Argument \"wall\" is marked as non-null but was passed a null value")
				}
			} else {
				throw IllegalArgumentException("Required argument \"wall\" is missing and does not have an android:defaultValue")
			}
			return ExhibitsFragmentArgs(__wall)
		}
	}
}
