/*
 * Runs the wall wizard during onboarding: the up button is hidden, and finishing wall creation
 * opens Home2Activity and closes the wizard.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle

class WallWizardOnboardingActivity : WallWizardActivity() {

    companion object {
        fun newStartIntent(context: Context): Intent {
            return Intent(context, WallWizardOnboardingActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    override fun createWallCompleted() {
        val intent = Intent(this, Home2Activity::class.java)
        startActivity(intent)
        // finish removes the wizard so that back does not return to it.
        finish()
    }

}
