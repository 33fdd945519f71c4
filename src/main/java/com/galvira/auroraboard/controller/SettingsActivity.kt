/*
 * Creates the SettingsFragment it shows and finishes when the home (up) item is chosen; any other
 * item goes to the base handling.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.view.MenuItem
import androidx.fragment.app.Fragment

/**
 * Hosts SettingsFragment, which sets up its own toolbar with an up button.
 */
class SettingsActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return SettingsFragment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun startIntent(): Intent {
            val intent = Intent()
            // Names the target by an application package string and this class's canonical name,
            // so building it needs no Context.
            intent.setClassName("com.galvira.tensionboard2", SettingsActivity::class.java.canonicalName.toString())
            return intent
        }
    }
}
