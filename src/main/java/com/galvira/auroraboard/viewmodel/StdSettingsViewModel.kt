/*
 * Backs the settings screen with a session loaded in the background, a sign-out flow and an error
 * message, all exposed as LiveData. init must run first: it records the user, starts isSigningOut
 * at false and starts loading the session on a new thread. signOut depends on that load, because
 * it does nothing until the session LiveData holds a non-null value. Background work reports
 * through postValue, while the methods themselves use setValue, so they must be called on the main
 * thread.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.service.AllServices

class StdSettingsViewModel: ViewModel(), SettingsViewModel {
    /*
        SettingsViewModel Implementation
    */

    private var isInitialized = false
    private var userId: Int? = null

    /**
     * Only the first call takes effect; later calls with another userId are ignored.
     */
    override fun init(userId: Int) {
        if (! isInitialized) {
            isInitialized = true
            this.userId = userId

            isSigningOut.value = false

            // Read the stored session to see who the user is.
            loadSession()
        }
    }

    /**
     * No value is kept here; every read and write goes straight to AllServices.
     */
    override var isAutoConnect: Boolean get() {
        return AllServices.readIsAutoConnect()
    }
        set(isAutoConnect) {
        AllServices.saveIsAutoConnect(isAutoConnect)
    }

    override var autoDisconnectInterval: Int?
        get() = AllServices.readAutoDisconnectInterval()
        set(newValue) {
            AllServices.saveAutoDisconnectInterval(newValue)
        }

    private val isSigningOut = MutableLiveData<Boolean>()
    override fun observeIsSigningOut(owner: LifecycleOwner, observer: Observer<Boolean>): Unit = isSigningOut.observe(owner, observer)

    private val session = MutableLiveData<Session?>()
    override fun observeSession(owner: LifecycleOwner, observer: Observer<Session?>): Unit = session.observe(owner, observer)

    private val unexpectedErrorMessage = MutableLiveData<String?>()
    override fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>): Unit =  unexpectedErrorMessage.observe(owner, observer)

    /**
     * Runs off the main thread, hence postValue; on failure the session stays unset and the
     * exception text goes to unexpectedErrorMessage.
     */
    private fun loadSession() {
        val r = Runnable {
            try {
                val retrievedSession = AllServices.readSession()
                session.postValue(retrievedSession)
            } catch (ex: Exception) {
                unexpectedErrorMessage.postValue("Unexpected Exception: ${ex}")
            }
        }
        val t = Thread(r)
        t.start()
    }

    /**
     * Called before the session has loaded, or after a successful sign-out has posted null, this
     * does nothing. isSigningOut goes true on the caller's thread and is posted back to false on
     * both success and failure, so a progress indicator always ends.
     */
    override fun signOut() {
        if (session.value != null) {
            clearErrorMessages()
            isSigningOut.value = true

            val t = Thread() {
                try {
                    AllServices.signOut()
                    isSigningOut.postValue(false)
                    session.postValue(null)
                } catch (ex: Exception) {
                    isSigningOut.postValue(false)
                    unexpectedErrorMessage.postValue("Unexpected Exception: ${ex}")
                }
            }
            t.start()
        }

    }

    override fun clearUnexpectedErrorMessage(): Unit {
        unexpectedErrorMessage.value = null
    }

    private fun clearErrorMessages() {
        clearUnexpectedErrorMessage()
    }
}
