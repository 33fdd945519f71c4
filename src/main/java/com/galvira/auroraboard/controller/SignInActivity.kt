/*
 * Runs the sign-in screen: it reads a username and password, passes them to a SignInViewModel, and
 * redraws itself from the values that view model publishes. A sign-in is sent either from the
 * sign-in button or from the keyboard's done action in the password field, and both paths go
 * through submit. The view model's state switches between the sign-in button and a progress view.
 * A non-null session opens the sync screen, and error messages appear either under their field or
 * in a dialog. The view model is initialised before any observer is attached.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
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
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.SignUpInServices
import com.galvira.auroraboard.viewmodel.SignInState
import com.galvira.auroraboard.viewmodel.SignInViewModel
import com.galvira.auroraboard.viewmodel.StdSignInViewModel

/**
 * Starts the sign-in screen from any Context without the caller building the Intent.
 */
fun startSignInActivity(context: Context) {
    context.startActivity(Intent(context, SignInActivity::class.java))
}

class SignInActivity : AppCompatActivity() {

    private lateinit var usernameEditText: EditText
    private lateinit var usernameErrorTextView: TextView
    private lateinit var passwordEditText: EditText
    private lateinit var passwordErrorTextView: TextView
    private lateinit var signInButton: View
    private lateinit var signInProgress: View
    private lateinit var signInProgressTextView: TextView
    private lateinit var viewModel: SignInViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sign_in)

        usernameEditText = findViewById(R.id.username_edit_text)
        usernameErrorTextView = findViewById(R.id.username_error_text_view)

        passwordEditText = findViewById(R.id.password_edit_text)
        passwordErrorTextView = findViewById(R.id.password_error_text_view)

        // Held as a plain View because only its visibility and click listener are used.
        signInButton = findViewById<Button>(R.id.sign_in_button)
        signInProgress = findViewById(R.id.sign_in_progress)
        signInProgressTextView = findViewById(R.id.sign_in_progress_text_view)

        // Submit when the keyboard's "done" action is pressed in the password field
        passwordEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
            }
            // Returning false leaves the editor action unconsumed, so the keyboard still does its
            // default handling after submit runs.
            false
        }

        signInButton.setOnClickListener { onSignInButtonClicked() }

        findViewById<Button>(R.id.forgot_password_button).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forgot_password_url))))
        }

        findViewById<Button>(R.id.sign_up_button).setOnClickListener { onSignUpButtonClicked() }

        // ViewModelProvider keeps this instance across activity recreation, so init and the
        // observers below run again on the same view model after a rotation.
        val model = ViewModelProvider(this).get(StdSignInViewModel::class.java)
        viewModel = model
        model.init(SignUpInServices.syncer, SignUpInServices.stringResources)
        model.observeState(this, Observer<SignInState> {
            this.updateState(it)
        })
        model.observeSession(this, Observer<Session> {
            this.updateSession(it)
        })
        model.observeUsernameErrorMessage(this, Observer<String?> {
            this.updateUsernameErrorMessage(it)
        })
        model.observePasswordErrorMessage(this, Observer<String?> {
            this.updatePasswordErrorMessage(it)
        })
        model.observeUnexpectedErrorMessage(this, Observer<String?> {
            this.updateUnexpectedErrorMessage(it)
        })
    }

    private fun onSignInButtonClicked() {
        submit()
    }

    private fun onSignUpButtonClicked() {
        startSignUpActivity(this)
        // finishAffinity also finishes the activities beneath this one in the task, so back from
        // sign-up does not return here.
        finishAffinity()
    }

    /**
     * A null state is handled like NORMAL. COMPLETE shows the button again, and leaving the screen
     * is left to the session observer. Any other value throws IllegalStateException through
     * error().
     */
    private fun updateState(state: SignInState?) {
        when (state) {
            null, SignInState.NORMAL -> {
                signInProgress.visibility = View.GONE
                signInButton.visibility = View.VISIBLE
            }
            SignInState.SUBMITTING -> {
                signInButton.visibility = View.GONE
                signInProgressTextView.text = getString(R.string.submitting)
                signInProgress.visibility = View.VISIBLE
            }
            SignInState.COMPLETE -> {
                signInButton.visibility = View.VISIBLE
                signInProgress.visibility = View.GONE
            }
            else -> error("Sign in unsupported state $state")
        }
    }

    /**
     * A null session is ignored, so only a successful sign-in leaves the screen, and it also
     * clears the task beneath it.
     */
    private fun updateSession(session: Session?) {
        if(session != null) {
            startSyncActivity(this)
            finishAffinity()
        }
    }

    private fun updateUsernameErrorMessage(usernameErrorMessage: String?) {
        // Null and the empty string both hide the label, so the view model can clear an error
        // either way.
        if(usernameErrorMessage == null || usernameErrorMessage == "") {
            usernameErrorTextView.text = ""
            usernameErrorTextView.visibility = View.GONE
        }
        else {
            usernameErrorTextView.text = usernameErrorMessage
            usernameErrorTextView.visibility = View.VISIBLE
        }
    }

    private fun updatePasswordErrorMessage(passwordErrorMessage: String?) {
        if(passwordErrorMessage == null || passwordErrorMessage == "") {
            passwordErrorTextView.text = ""
            passwordErrorTextView.visibility = View.GONE
        }
        else {
            passwordErrorTextView.text = passwordErrorMessage
            passwordErrorTextView.visibility = View.VISIBLE
        }
    }

    private fun updateUnexpectedErrorMessage(unexpectedErrorMessage: String?) {
        // Null means there is no error, so no dialog is shown.
        if(unexpectedErrorMessage == null) {
            return
        }
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Alert")
        alertDialog.setMessage(unexpectedErrorMessage)
        // OK asks the view model to clear the message it has just shown.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
            { dialog, which -> viewModel.clearUnexpectedErrorMessage() })
        alertDialog.show()
    }

    private fun submit()
    {
        // Only the username is trimmed, so " alice " is sent as "alice", while spaces in the
        // password are kept as typed.
        val username = usernameEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        viewModel.signIn(SignInDetails(username, password))
    }
}
