/*
 * Drives the sign-in screen through a state value and separate username, password and unexpected
 * error messages, all LiveData. signIn clears old errors, moves to SUBMITTING, then calls
 * AllServices.signIn on a new thread. Success posts COMPLETE and the session. A
 * ValidationException posts NORMAL and sorts each issue's translated message into the username,
 * password or unexpected field. Any other exception posts NORMAL with a generic message. init must
 * run first, since the validation handling reads the string table it stores.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.LimitedSyncer

class StdSignInViewModel: ViewModel(), SignInViewModel {
    private var isInitialized = false
    private lateinit var syncer: LimitedSyncer
    private lateinit var stringResources: HashMap<String, String>

    /**
     * Only the first call takes effect and sets the state to NORMAL; later calls keep the first
     * syncer and string table.
     */
    override fun init(syncer: LimitedSyncer, stringResources: HashMap<String, String>) {
        if (! isInitialized) {
            isInitialized = true
            this.state.value = SignInState.NORMAL
            this.syncer = syncer
            this.stringResources = stringResources
        }
    }

    private val state = MutableLiveData<SignInState>()
    override fun observeState(owner: LifecycleOwner, observer: Observer<SignInState>): Unit = state.observe(owner, observer)

    /**
     * Holds only non-null sessions.
     */
    private val session = MutableLiveData<Session>()
    override fun observeSession(owner: LifecycleOwner, observer: Observer<Session>): Unit = session.observe(owner, observer)

    private val usernameErrorMessage = MutableLiveData<String?>()
    override fun observeUsernameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>): Unit = usernameErrorMessage.observe(owner, observer)

    private fun clearUsernameErrorMessage(): Unit {
        usernameErrorMessage.value = null
    }

    private val passwordErrorMessage = MutableLiveData<String?>()
    override fun observePasswordErrorMessage(owner: LifecycleOwner, observer: Observer<String?>): Unit = passwordErrorMessage.observe(owner, observer)

    private fun clearPasswordErrorMessage(): Unit {
        passwordErrorMessage.value = null
    }

    private val unexpectedErrorMessage = MutableLiveData<String?>()
    override fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>): Unit =  unexpectedErrorMessage.observe(owner, observer)

    override fun clearUnexpectedErrorMessage(): Unit {
        unexpectedErrorMessage.value = null
    }

    private fun clearErrorMessages() {
        clearUsernameErrorMessage()
        clearPasswordErrorMessage()
        clearUnexpectedErrorMessage()
    }

    /**
     * Clearing and SUBMITTING use setValue, so this must be called on the main thread; everything
     * after that is posted from the worker thread.
     */
    override fun signIn(signInDetails: SignInDetails) {
        clearErrorMessages()
        state.value = SignInState.SUBMITTING

        val t = Thread() {
            try {
                val retrievedSession = AllServices.signIn(signInDetails)

                // COMPLETE is posted before the session, and session is posted only on success,
                // which keeps it non-null.
                state.postValue(SignInState.COMPLETE)
                session.postValue(retrievedSession)
            } catch (ex: ValidationException) {
                state.postValue(SignInState.NORMAL)

                // Sets drop repeated messages, so two issues with the same text show it once.
                val usernameMessages = mutableSetOf<String>()
                val passwordMessages = mutableSetOf<String>()
                val unrecognized = mutableSetOf<String>()
                ex.validationIssues.iterator().forEach {
                    val original = it.message
                    // The issue's message is the lookup key; without an entry the untranslated
                    // message is shown.
                    val translation = stringResources[original]
                    val message = translation ?: original

                    var isHandled = false
                    // An issue that is both a username and a password issue lands only in the
                    // username messages, because this check runs first.
                    if (it.isa(UsernameValidationIssue::class)) {
                        isHandled = true
                    }
                    if (! isHandled) {
                        if (it.isa(PasswordValidationIssue::class)) {
                            isHandled = true
                        }
                    }

                    if (isHandled) {
                        if (it.isa(UsernameValidationIssue::class)) {
                            usernameMessages.add(message)
                        } else if (it.isa(PasswordValidationIssue::class)) {
                            passwordMessages.add(message)
                        }
                    } else {
                        unrecognized.add(message)
                    }
                }

                // Messages join with single spaces, so password messages "a" and "b" give "a b";
                // an empty group posts null, which clears any earlier error in that field.
                usernameErrorMessage.postValue(if (usernameMessages.size > 0) usernameMessages.joinToString(" ") else null)
                passwordErrorMessage.postValue(if (passwordMessages.size > 0) passwordMessages.joinToString(" ") else null)
                unexpectedErrorMessage.postValue(if (unrecognized.size > 0) unrecognized.joinToString(" ") else null)
            } catch (ex: Exception) {
                state.postValue(SignInState.NORMAL)
                unexpectedErrorMessage.postValue("Unexpected Exception: ${ex}")
            }
        }
        t.start()
    }
}
