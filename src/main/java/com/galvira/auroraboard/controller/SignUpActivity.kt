/*
 * Runs the sign-up screen: it reads the username, password and email address fields, hands them to
 * a view model as SignUpDetails, and redraws itself from the values the view model publishes.
 * onCreate binds every view before registering the observers, because the observer callbacks touch
 * those lateinit views. Each state change swaps the sign-up button for a progress row or back.
 * Per-field messages show or hide under their field, an unexpected error opens a dialog, and a
 * non-null session moves on to the sync screen.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.SignUpInServices
import com.galvira.auroraboard.viewmodel.SignUpState
import com.galvira.auroraboard.viewmodel.SignUpViewModel
import com.galvira.auroraboard.viewmodel.StdSignUpViewModel

/**
 * An interface to sign up.
 */
class SignUpActivity : AppCompatActivity() {

    /**
     * Each lateinit view is assigned in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var usernameEditText: EditText
    private lateinit var usernameErrorTextView: TextView
    private lateinit var passwordEditText: EditText
    private lateinit var passwordErrorTextView: TextView
    private lateinit var emailAddressEditText: EditText
    private lateinit var emailAddressErrorTextView: TextView
    /**
     * Held as a plain View because only its visibility and click listener are used.
     */
    private lateinit var signUpButton: View
    private lateinit var signUpProgress: View
    private lateinit var signUpProgressTextView: TextView
    /**
     * Typed as the SignUpViewModel interface, though onCreate fills it with a StdSignUpViewModel.
     */
    private lateinit var viewModel: SignUpViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        usernameEditText = findViewById(R.id.username_edit_text)
        usernameErrorTextView = findViewById(R.id.username_error_text_view)
        passwordEditText = findViewById(R.id.password_edit_text)
        passwordErrorTextView = findViewById(R.id.password_error_text_view)
        emailAddressEditText = findViewById(R.id.email_address_edit_text)
        emailAddressErrorTextView = findViewById(R.id.email_address_error_text_view)
        signUpButton = findViewById<Button>(R.id.sign_up_button)
        signUpProgress = findViewById(R.id.sign_up_progress)
        signUpProgressTextView = findViewById(R.id.sign_up_progress_text_view)
        // Pressing Done on the email field submits the same way the button does; returning false
        // still lets the keyboard run its default handling of the action.
        emailAddressEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onSignUpButtonClicked()
            }
            false
        }
        signUpButton.setOnClickListener { onSignUpButtonClicked() }
        findViewById<Button>(R.id.sign_in_button).setOnClickListener { onSignInButtonClicked() }
        // ViewModelProvider keeps the same StdSignUpViewModel across configuration changes, so
        // init runs again on that instance each time the activity is recreated.
        val model = ViewModelProvider(this).get(StdSignUpViewModel::class.java)
        viewModel = model
        model.init(SignUpInServices.syncer, SignUpInServices.stringResources)
        model.observeState(this, Observer { state -> updateState(state) })
        model.observeSession(this, Observer { session -> updateSession(session) })
        model.observeUsernameErrorMessage(
            this,
            Observer { usernameErrorMessage -> updateUsernameErrorMessage(usernameErrorMessage) })
        model.observePasswordErrorMessage(
            this,
            Observer { passwordErrorMessage -> updatePasswordErrorMessage(passwordErrorMessage) })
        model.observeEmailAddressErrorMessage(
            this,
            Observer { emailAddressErrorMessage ->
                updateEmailAddressErrorMessage(
                    emailAddressErrorMessage
                )
            })
        model.observeUnexpectedErrorMessage(
            this,
            Observer { unexpectedErrorMessage ->
                updateUnexpectedErrorMessage(
                    unexpectedErrorMessage
                )
            })
    }

    private fun onSignUpButtonClicked() {
        submit()
    }

    /**
     * finishAffinity closes this activity and those beneath it in the task, so Back does not
     * return to sign-up after switching to sign-in.
     */
    private fun onSignInButtonClicked() {
        startSignInActivity(this)
        finishAffinity()
    }

    /**
     * Null is treated like NORMAL, with progress hidden and the button shown. SUBMITTING hides the
     * button and shows the progress row with the submitting label, and COMPLETE restores the
     * button. Any other value throws, so a state added to SignUpState needs a branch here.
     */
    private fun updateState(state: SignUpState?) {
        when {
            state == null || state == SignUpState.NORMAL -> {
                signUpProgress.visibility = View.GONE
                signUpButton.visibility = View.VISIBLE
            }
            state == SignUpState.SUBMITTING -> {
                signUpButton.visibility = View.GONE
                signUpProgressTextView.text = getString(R.string.submitting)
                signUpProgress.visibility = View.VISIBLE
            }
            state == SignUpState.COMPLETE -> {
                signUpButton.visibility = View.VISIBLE
                signUpProgress.visibility = View.GONE
            }
            else -> throw IllegalStateException("Sign up unsupported state $state")
        }
    }

    /**
     * Only a non-null session acts: it opens the sync screen and clears the task, so the user
     * cannot go back to sign-up afterwards.
     */
    private fun updateSession(session: Session?) {
        if (session != null) {
            startSyncActivity(this)
            finishAffinity()
        }
    }

    /**
     * Null or empty hides the row and blanks its text, and any other message is shown as given;
     * the password and email handlers below follow the same rule.
     */
    private fun updateUsernameErrorMessage(usernameErrorMessage: String?) {
        if (usernameErrorMessage.isNullOrEmpty()) {
            usernameErrorTextView.text = ""
            usernameErrorTextView.visibility = View.GONE
        } else {
            usernameErrorTextView.text = usernameErrorMessage
            usernameErrorTextView.visibility = View.VISIBLE
        }
    }

    private fun updatePasswordErrorMessage(passwordErrorMessage: String?) {
        if (passwordErrorMessage.isNullOrEmpty()) {
            passwordErrorTextView.text = ""
            passwordErrorTextView.visibility = View.GONE
        } else {
            passwordErrorTextView.text = passwordErrorMessage
            passwordErrorTextView.visibility = View.VISIBLE
        }
    }

    private fun updateEmailAddressErrorMessage(emailAddressErrorMessage: String?) {
        if (emailAddressErrorMessage.isNullOrEmpty()) {
            emailAddressErrorTextView.text = ""
            emailAddressErrorTextView.visibility = View.GONE
        } else {
            emailAddressErrorTextView.text = emailAddressErrorMessage
            emailAddressErrorTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Only null means no error; an empty string still opens a dialog. Tapping OK asks the view
     * model to clear the message.
     */
    private fun updateUnexpectedErrorMessage(unexpectedErrorMessage: String?) {
        if (unexpectedErrorMessage == null) {
            return
        }
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Alert")
        alertDialog.setMessage(unexpectedErrorMessage)
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            "OK"
        ) { _, _ -> viewModel.clearUnexpectedErrorMessage() }
        alertDialog.show()
    }

    /**
     * Username and email are trimmed but the password is not, so "  ann " is sent as "ann" while
     * spaces around a password are kept.
     */
    private fun submit() {
        val username = usernameEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        val emailAddress = emailAddressEditText.text.toString().trim()
        viewModel.signUp(SignUpDetails(username, password, emailAddress))
    }
}

/**
 * Launches the sign-up screen from any context.
 */
fun startSignUpActivity(context: Context) = context.startActivity(Intent(context, SignUpActivity::class.java))

/**
 * Simply forwards to startSignUpActivity.
 */
fun startAuthActivity(context: Context) = startSignUpActivity(context)
