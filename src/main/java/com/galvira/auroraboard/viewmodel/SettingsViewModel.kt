/*
 * Settings screen contract: one-time setup for a user, auto-connect preferences read and written
 * as properties, and observable sign-out progress, session and error message, plus sign-out
 * itself.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galvira.auroraboard.model.Session

interface SettingsViewModel {
    fun init(userId: Int)
    var isAutoConnect: Boolean
    var autoDisconnectInterval: Int?
    fun observeIsSigningOut(owner: LifecycleOwner, observer: Observer<Boolean>): Unit
    fun observeSession(owner: LifecycleOwner, observer: Observer<Session?>): Unit
    fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>): Unit
    fun clearUnexpectedErrorMessage()
    fun signOut(): Unit
}
