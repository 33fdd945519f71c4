/*
 * Builds a sync screen in code with a progress panel and an error panel, watches SyncViewModel's
 * state, and starts a sync every time the screen resumes. Each state change shows one panel and
 * hides the other. When a sync finishes, the stored session and user decide where to go next:
 * sign-in, the home screen or wall onboarding. Every branch that leaves this screen calls
 * finishAffinity, so Back cannot return here. The view fields are filled in onCreate before the
 * observer is registered, so updateState can rely on them.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices

class SyncActivity: AppCompatActivity() {
    /**
     * These three views are lateinit and assigned in onCreate; updateState reads them, which is
     * safe only because the observer is attached after they exist.
     */
    private lateinit var progress: LinearLayout
    private lateinit var error: LinearLayout
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // Converts 10 dp to pixels for the screen density, for example 20 px at density 2.0,
            // truncated by toInt.
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics
            ).toInt()

            params.setMargins(margin, margin, margin, margin)
            layoutParams = params
        }

        progress = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Both panels start hidden, so nothing is shown until the first state arrives.
            visibility = View.GONE

            addView(ProgressBar(this@SyncActivity).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            })

            addView(TextView(this@SyncActivity).apply {
                setText(R.string.synchronizing)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            })
        }
        rootLayout.addView(progress)

        error = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            visibility = View.GONE

            // Kept as a field so updateState can switch its text between sync_error,
            // user_sync_error and unexpected_state while reusing one error panel.
            message = TextView(this@SyncActivity).apply {
                setText(R.string.sync_error)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            addView(message)

            addView(Button(this@SyncActivity).apply {
                setText(R.string.Retry_Sync)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Retry just runs startSync again; the view model ignores the request if a sync is
                // already running.
                setOnClickListener { retryClicked() }
            })

            addView(Button(this@SyncActivity).apply {
                setText(R.string.Sign_Up)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setOnClickListener { signUpClicked() }
            })

            addView(Button(this@SyncActivity).apply {
                setText(R.string.Sign_In)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setOnClickListener { signInClicked() }
            })
        }
        rootLayout.addView(error)

        setContentView(rootLayout)

        // The same SyncViewModel instance survives configuration changes, and LiveData sends the
        // latest state to this observer once the activity is active.
        ViewModelProvider(this)[SyncViewModel::class.java].observeState(this) { updateState(it) }
    }

    override fun onResume() {
        super.onResume()
        // Sync restarts on every return to the foreground, not only on first launch;
        // SyncViewModel.sync drops the call while a sync is in progress.
        startSync()
    }

    private fun startSync() {
        // Looks the view model up again instead of keeping a reference; the provider returns the
        // instance created in onCreate.
        ViewModelProvider(this)[SyncViewModel::class.java].sync()
    }

    private fun retryClicked() {
        startSync()
    }

    private fun signUpClicked() {
        startSignUpActivity(this)
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so Back does not return to the sync screen.
        finishAffinity()
    }

    private fun signInClicked() {
        startSignInActivity(this)
        finishAffinity()
    }

    private fun updateState(state: SyncViewModelState) {
        Log.d("<AuroraBoard>", "<SyncActivity><updateState> BEGIN")

        if (state == SyncViewModelState.SYNCING) {
            error.visibility = View.GONE
            progress.visibility = View.VISIBLE
        } else if (state == SyncViewModelState.ERROR) {
            message.setText(R.string.sync_error)
            progress.visibility = View.GONE
            error.visibility = View.VISIBLE
        } else if (state == SyncViewModelState.FINISHED) {
            // Only stored data is checked here: with no session the user goes to sign-in; with a
            // session but no user record the error panel shows user_sync_error and Retry stays
            // available.
            val session = AllServices.readSession()
            if (session == null) {
                startAuthActivity(this)
                finishAffinity()
            } else if (AllServices.readUser(session.userId) == null) {
                message.setText(R.string.user_sync_error)
                progress.visibility = View.GONE
                error.visibility = View.VISIBLE
            } else {
                val walls = AllServices.readListedWalls(session.userId)
                // Home is chosen if displayGyms returns true or the user has at least one listed
                // wall; for example, no walls and displayGyms false leads to wall onboarding.
                if (AllServices.displayGyms(this) || walls.size > 0) {
                    startActivity(Intent(this, Home2Activity::class.java))
                } else {
                    startActivity(WallWizardOnboardingActivity.newStartIntent(this))
                }
                finishAffinity()
            }
        } else {
            // Any other state value reuses the error panel with a generic message, so the user can
            // still retry or go to sign-up or sign-in.
            message.setText(R.string.unexpected_state)
            progress.visibility = View.GONE
            error.visibility = View.VISIBLE

            Log.d("<AuroraBoard>", "<SyncActivity><updateState> END")
        }
    }
}

/**
 * Opens the sync screen with an explicit intent that carries no extras.
 */
fun startSyncActivity(context: Context) {
    context.startActivity(Intent(context, SyncActivity::class.java))
}
