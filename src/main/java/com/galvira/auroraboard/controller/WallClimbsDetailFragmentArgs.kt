/*
 * Carries one required string, viewModelCacheKey, into the detail fragment as navigation
 * arguments. toBundle and toSavedStateHandle write it under the key "viewModelCacheKey", and
 * fromBundle and fromSavedStateHandle read that same key back. Because the round trip depends on
 * that literal, it must stay the same in all four places. There is no default value, so a missing
 * or null entry is rejected.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class WallClimbsDetailFragmentArgs(
    val viewModelCacheKey: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("viewModelCacheKey", this.viewModelCacheKey)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("viewModelCacheKey", this.viewModelCacheKey)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WallClimbsDetailFragmentArgs {
            // The class loader is set before reading, so the bundle's contents unparcel with this
            // app's loader.
            bundle.setClassLoader(WallClimbsDetailFragmentArgs::class.java.classLoader)
            val __viewModelCacheKey : String?
            if (bundle.containsKey("viewModelCacheKey")) {
                __viewModelCacheKey = bundle.getString("viewModelCacheKey")
                if (__viewModelCacheKey == null) {
                    throw IllegalArgumentException("Argument \"viewModelCacheKey\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"viewModelCacheKey\" is missing and does not have an android:defaultValue")
            }
            return WallClimbsDetailFragmentArgs(__viewModelCacheKey)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                WallClimbsDetailFragmentArgs {
            val __viewModelCacheKey : String?
            if (savedStateHandle.contains("viewModelCacheKey")) {
                __viewModelCacheKey = savedStateHandle["viewModelCacheKey"]
                if (__viewModelCacheKey == null) {
                    throw IllegalArgumentException("Argument \"viewModelCacheKey\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"viewModelCacheKey\" is missing and does not have an android:defaultValue")
            }
            return WallClimbsDetailFragmentArgs(__viewModelCacheKey)
        }
    }
}
