/*
 * A single-fragment activity that hosts the fragment for creating an ascent. Callers build the
 * launch intent with newStartIntent, which stores the seed data as a serializable extra, and
 * createFragment reads that extra back and passes it to the fragment.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.view.MenuItem

import androidx.fragment.app.Fragment

import com.galvira.auroraboard.model.AscentSeeds

/**
 * Shared key used to write the seed extra in newStartIntent and read it back in createFragment.
 */
private const val EXTRA_SEED_DATA = "seedData"

class CreateAscentActivity : SingleFragmentActivity() {

    companion object {

        fun newStartIntent(context: Context, seedData: AscentSeeds): Intent {
            val startIntent = Intent(context, CreateAscentActivity::class.java)
            startIntent.putExtra(EXTRA_SEED_DATA, seedData)
            return startIntent
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up button closes this activity instead of navigating to a parent.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun createFragment(): Fragment {
        // Requires the seed extra. If the activity is started without it, the non-null cast
        // throws.
        val argSeedData = intent.getSerializableExtra(EXTRA_SEED_DATA) as AscentSeeds
        return CreateAscentFragment.newInstance(argSeedData)
    }
}
