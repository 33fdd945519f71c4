/*
 * Contract for the sign-up screen, built like SignInViewModel but with an extra email address
 * error message. init takes a LimitedSyncer and a map of string resources, and signUp takes a
 * SignUpDetails. State, Session and each field's error message come through lifecycle-bound
 * observers. Of those messages, only the unexpected one can be cleared.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.LimitedSyncer

interface SignUpViewModel {
    fun init(syncer: LimitedSyncer, stringResources: HashMap<String, String>)
    fun observeState(owner: LifecycleOwner, observer: Observer<SignUpState>)
    fun observeSession(owner: LifecycleOwner, observer: Observer<Session>)
    fun observeUsernameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun observePasswordErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun observeEmailAddressErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun clearUnexpectedErrorMessage()
    fun signUp(signUpDetails: SignUpDetails)
}
