// Stand-in for Google Places' Places (the library cannot be had in this build): it only records that
// it was initialized.
package com.google.android.libraries.places.api

import android.content.Context

object Places {
    private var initialized = false

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        initialized = true
    }
}
