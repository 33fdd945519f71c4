/*
 * Holds a user's identity fields and their beta links across configuration changes. The list is
 * loaded once, on first access. The nested factory builds the model reflectively through its
 * four-argument constructor.
 */
package com.galvira.auroraboard.controller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices

internal class UserBetaLinksViewModel(val userID: Int, val username: String, val isVerified: Boolean, val instagramUsername: String?): ViewModel() {
    /**
     * The lookup uses instagramUsername, not userID. It runs on whichever thread first reads the
     * property.
     */
    val betaLinks: List<BetaLink> by lazy { AllServices.readUserBetaLinks(instagramUsername) }

    class Factory(val userID: Int, val username: String, val isVerified: Boolean, val instagramUsername: String?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Int::class.java and Boolean::class.java resolve to primitive int and boolean, which
            // match the constructor's non-null Int and Boolean parameters.
            return modelClass.getConstructor(Int::class.java, String::class.java, Boolean::class.java, String::class.java).newInstance(userID, username, isVerified, instagramUsername)
        }
    }

}
