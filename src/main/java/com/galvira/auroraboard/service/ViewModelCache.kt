/*
 * Keeps objects in one process-wide map under random keys, so a caller can store a view model,
 * hand the returned key elsewhere, and fetch the same instance later. Entries stay until they are
 * removed by key or all at once.
 */
package com.galvira.auroraboard.service

import android.util.Log
import java.util.UUID

// Global store of view models, looked up by generated keys
object ViewModelCache {

    private val cache = mutableMapOf<String, Any>()

    fun cacheViewModel(viewModel: Any): String {
        Log.d(project_log_name, "<ViewModelCache><cacheViewModel> BEGIN")
        // The key is a random UUID with its dashes removed, giving 32 hex characters, so caching
        // the same object twice yields two different keys.
        val key = UUID.randomUUID().toString().replace("-", "")
        cache[key] = viewModel
        Log.d(project_log_name, "<ViewModelCache><cacheViewModel> key = ${key}")
        Log.d(project_log_name, "<ViewModelCache><cacheViewModel> END")
        return key
    }

    fun getViewModel(key: String): Any? {
        Log.d(project_log_name, "<ViewModelCache><getViewModel> BEGIN")
        Log.d(project_log_name, "<ViewModelCache><getViewModel> key = ${key}")
        val value = cache[key]
        Log.d(project_log_name, "<ViewModelCache><getViewModel> ${if (value == null) "cache miss" else "cache hit"}")
        Log.d(project_log_name, "<ViewModelCache><getViewModel> END ")
        return value
    }

    fun clearCaches(keys: Set<String>? = null) {
        Log.d(project_log_name, "<ViewModelCache><clearCaches> BEGIN")
        // A null set clears every entry, while an empty set removes nothing.
        if (keys == null) {
            Log.d(project_log_name, "<ViewModelCache><clearCaches> clearing all caches")
            cache.clear()
        } else {
            for (key in keys) {
                Log.d(project_log_name, "<ViewModelCache><clearCaches> clearing cache ${key}")
                cache.remove(key)
            }
        }
        Log.d(project_log_name, "<ViewModelCache><clearCaches> END")
    }
}
