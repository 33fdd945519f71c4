/*
 * Supplies a fragment's WallClimbsViewModel through Kotlin property delegation, looking it up in
 * ViewModelCache by the key held in the fragment's "viewModelCacheKey" argument. The first
 * successful lookup is kept in a field, and later reads return it without touching the cache. A
 * failed lookup is not kept, so every read retries the cache and then throws.
 */
package com.galvira.auroraboard.controller

import android.util.Log
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import kotlin.reflect.KProperty

/**
 * The purpose of this delegate class is to retrieve the [WallClimbsViewModel] that was stored in
 * [com.galvira.auroraboard.service.ViewModelCache] before starting this fragment.  The key
 * used to locate it is passed in an argument to the fragment.
 */
class WallClimbsViewModelDelegate {

    /**
     * This holds the result of the last lookup, and it stays null until a lookup finds a
     * WallClimbsViewModel.
     */
    private var wallClimbsViewModel: WallClimbsViewModel? = null

    @Suppress("UNUSED_PARAMETER")
    operator fun getValue(fragment: Fragment, property: KProperty<*>): WallClimbsViewModel {
        Log.d("<AuroraBoard>", "<WallClimbsViewModelDelegate><getValue> BEGIN")

        // The field is copied into a local val so that the null check can smart-cast it.
        val currentViewModel = wallClimbsViewModel
        if (currentViewModel != null) {
            Log.d("<AuroraBoard>", "<WallClimbsViewModelDelegate><getValue> END Returning the previously found wallClimbsViewModel.")
            return currentViewModel
        } else {
            Log.d("<AuroraBoard>", "<WallClimbsViewModelDelegate><getValue> We don't have the wallClimbsViewModel so look for it.")
        }

        // The cast to non-null String throws when the fragment has no arguments or no value under
        // this key.
        val key: String = fragment.arguments?.getSerializable("viewModelCacheKey") as String
        Log.d("<AuroraBoard>", "<WallClimbsViewModelDelegate><getValue> The cache key is $key")
        // The safe cast yields null both when the key is absent and when the cached object is some
        // other type.
        val mViewModelCopy = ViewModelCache.getViewModel(key) as? WallClimbsViewModel
        Log.d("<AuroraBoard>", "<WallClimbsViewModelDelegate><getValue> Store the found wallClimbsViewModel for future use.")
        wallClimbsViewModel = mViewModelCopy

        if (mViewModelCopy == null) {
            Log.d("<AuroraBoard>", "<WallClimbsViewModelDelegate><getValue> The wallClimbsViewModel is null. Prepare for a crash next.")
        }

        Log.d("<AuroraBoard>", "<WallClimbsViewModelDelegate><getValue> END returning view model.")

        // A null here makes the cast throw, so callers get either a view model or an exception.
        return mViewModelCopy as WallClimbsViewModel
    }
}
