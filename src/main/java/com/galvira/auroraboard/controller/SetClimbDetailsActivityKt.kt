/*
 * Builds the Intent that opens SetClimbDetailsActivity. It carries the cache key under
 * "viewModelCacheKey", which that activity's onCreate requires.
 */
@file:JvmName("SetClimbDetailsActivityKt")

package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent

fun intentForSetClimbDetailsActivity(context: Context, viewModelCacheKey: String): Intent {
    val intent = Intent(context, SetClimbDetailsActivity::class.java)
    intent.putExtra("viewModelCacheKey", viewModelCacheKey)
    return intent
}
