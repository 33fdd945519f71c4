/*
 * Holds the climb UUID and angle for the beta links screen and loads that climb's links once,
 * lazily, on first read.
 */
package com.galvira.auroraboard.controller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices

internal class BetaLinksViewModel (val climbUUID: String, val angle: Int) : ViewModel() {

    class Factory(val climbUUID: String, val angle: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The reflective lookup needs a constructor taking a String and a primitive int, which
            // the primary constructor provides.
            return modelClass.getConstructor(String::class.java, Int::class.java).newInstance(climbUUID, angle)
        }
    }

    val betaLinks: List<BetaLink> by lazy {
        AllServices.readBetaLinks(climbUUID)
    }
}
