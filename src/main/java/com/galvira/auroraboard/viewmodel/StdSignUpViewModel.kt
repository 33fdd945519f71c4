/*
 * Drives a sign-up screen: signUp sets the state to SUBMITTING, calls AllServices.signUp on a new
 * background thread, and reports the outcome through LiveData fields that the observe methods
 * attach observers to. A success posts COMPLETE and the returned Session. A ValidationException is
 * split by issue type into per-field error strings, translated through the map given to init. Any
 * other exception becomes a single unexpected-error text. init must run before signUp, because
 * stringResources is lateinit and the state stays unset until init writes NORMAL.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galvira.auroraboard.failure.EmailAddressValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.LimitedSyncer

class StdSignUpViewModel: ViewModel(), SignUpViewModel {
    private var isInitialized = false
    private lateinit var syncer: LimitedSyncer
    /**
     * Maps a validation issue's message to display text; a message with no entry is shown as it
     * stands.
     */
    internal lateinit var stringResources: HashMap<String, String>

    val state = MutableLiveData<SignUpState>()
    val session = MutableLiveData<Session>()
    val usernameErrorMessage = MutableLiveData<String?>()
    val passwordErrorMessage = MutableLiveData<String?>()
    val emailAddressErrorMessage = MutableLiveData<String?>()
    val unexpectedErrorMessage = MutableLiveData<String?>()

    override fun init(syncer: LimitedSyncer, stringResources: HashMap<String, String>) {
        // Only the first call takes effect; later calls keep the syncer and string map stored the
        // first time and do not reset the state to NORMAL.
        if (isInitialized) {return}
        isInitialized = true

        state.value = SignUpState.NORMAL

        this.syncer = syncer
        this.stringResources = stringResources
    }


    /*  observers */

    override fun observeState(owner: LifecycleOwner,
                              observer: Observer<SignUpState>) {
        state.observe(owner, observer)
    }

    override fun observeSession(owner: LifecycleOwner,
                                observer: Observer<Session>) {
        session.observe(owner, observer)
    }

    override fun observeUsernameErrorMessage(owner: LifecycleOwner,
                                             observer: Observer<String?>) {
        usernameErrorMessage.observe(owner, observer)
    }

    override fun observePasswordErrorMessage(owner: LifecycleOwner,
                                             observer: Observer<String?>) {
        passwordErrorMessage.observe(owner, observer)
    }

    override fun observeEmailAddressErrorMessage(owner: LifecycleOwner,
                                                 observer: Observer<String?>) {
        emailAddressErrorMessage.observe(owner, observer)
    }

    override fun observeUnexpectedErrorMessage(owner: LifecycleOwner,
                                               observer: Observer<String?>) {
        unexpectedErrorMessage.observe(owner, observer)
    }


    /*  internal setters  */

    private fun clearUsernameErrorMessage() {
        usernameErrorMessage.value = null
    }

    private fun clearPasswordErrorMessage() {
        passwordErrorMessage.value = null
    }

    private fun clearEmailAddressErrorMessage() {
        emailAddressErrorMessage.value = null
    }

    override fun clearUnexpectedErrorMessage() {
        unexpectedErrorMessage.value = null
    }

    private fun clearErrorMessages() {
        clearUsernameErrorMessage()
        clearPasswordErrorMessage()
        clearEmailAddressErrorMessage()
        clearUnexpectedErrorMessage()
    }


    /*  SIGN UP  */

    override fun signUp(signUpDetails: SignUpDetails) {
        // These use setValue, so signUp must be called on the main thread; clearing first stops
        // errors from a previous attempt lingering beside the new result.
        clearErrorMessages()

        state.value = SignUpState.SUBMITTING

        // The service call runs off the main thread, so every update inside uses postValue, which
        // hands the value to the main thread instead of setting it directly.
        val thread = Thread(object : Runnable {
            override fun run() {

                try {
                    val signedUp = AllServices.signUp(signUpDetails)
                    state.postValue(SignUpState.COMPLETE)
                    session.postValue(signedUp)
                } catch (ve: ValidationException) {
                    // The form goes back to NORMAL so the user can correct the reported fields and
                    // submit again.
                    state.postValue(SignUpState.NORMAL)

                    // Sets drop duplicate texts, and Kotlin's mutableSetOf keeps insertion order,
                    // so joined messages appear in the order the issues were reported.
                    val usernameMessages = mutableSetOf<String>()
                    val passwordMessages = mutableSetOf<String>()
                    val emailAddressMessages = mutableSetOf<String>()
                    val otherMessages = mutableSetOf<String>()

                    for (issue in ve.validationIssues) {
                        var message = issue.message

                        // Translation happens before grouping, so two issues whose keys map to the
                        // same text collapse into one entry.
                        val resource = stringResources.get(message)
                        if (resource != null) {message = resource}

                        // Issues are routed by type; anything that is not a username, password or
                        // email issue goes to the unexpected-error field.
                        if (issue.isa(UsernameValidationIssue::class)) {
                            usernameMessages.add(message)
                        } else if (issue.isa(PasswordValidationIssue::class)) {
                            passwordMessages.add(message)
                        } else if (issue.isa(EmailAddressValidationIssue::class)) {
                            emailAddressMessages.add(message)
                        } else {
                            otherMessages.add(message)
                        }
                    }

                    // Each field gets its texts joined by spaces, or null when it has none, which
                    // clears that field's error. Example: password keys "short" mapped to "Too
                    // short." and an unmapped "noDigit" give "Too short. noDigit".
                    usernameErrorMessage.postValue(
                        if (usernameMessages.size > 0)
                            usernameMessages.joinToString(separator = " ")
                        else null)
                    passwordErrorMessage.postValue(
                        if (passwordMessages.size > 0)
                            passwordMessages.joinToString(separator = " ")
                        else null)
                    emailAddressErrorMessage.postValue(
                        if (emailAddressMessages.size > 0)
                            emailAddressMessages.joinToString(separator = " ")
                        else null)
                    unexpectedErrorMessage.postValue(
                        if (otherMessages.size > 0)
                            otherMessages.joinToString(separator = " ")
                        else null)
                } catch (e: Exception) {
                    // This branch handles only exceptions the ValidationException branch above did
                    // not; its text embeds the exception's toString and is not translated.
                    state.postValue(SignUpState.NORMAL)
                    unexpectedErrorMessage.postValue("Unexpected Exception: $e")
                }

            }
        })

        thread.start()
    }
}
