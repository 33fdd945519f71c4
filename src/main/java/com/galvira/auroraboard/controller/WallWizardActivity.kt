package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

open class WallWizardActivity : SingleFragmentActivity(), WallWizardHost {

    private var wallUUID: String? = null

    /**
     * Show a title based on whether we are creating a new wall or editing one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra, or one that is not a String, leaves wallUUID null, which means a new
        // wall is being created.
        wallUUID = intent.getSerializableExtra("wallUUID") as? String

        title = if (wallUUID == null) {
            getString(R.string.create_wall)
        } else {
            getString(R.string.edit_wall)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        super.onCreate(savedInstanceState)
    }

    override fun createFragment(): Fragment {
        return WallWizardFragment.newInstance(wallUUID)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {

                // Up first goes back one wizard step; the activity closes only when previous()
                // returns false or the fragment is not a WallWizardFragment.
                when (val fragment = this.fragment) {
                    is WallWizardFragment -> if (fragment.previous()) {
                        // The fragment handled the back.
                        return true
                    }
                }

                // The fragment did not handle the back.  Handle it in this activity.
                onCancelClicked()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onCancelClicked() {
        // No result is set here, so the caller receives RESULT_CANCELED.
        finish()
    }

    override fun createWallCompleted() {
        // RESULT_OK tells the caller the wall was created or edited; the Intent carries no data.
        setResult(RESULT_OK, Intent())
        finish()
    }

    companion object {
        fun startIntent(wallUUID: String?): Intent {
            val intent = Intent()
            // The package name is given explicitly, so the intent resolves to this activity inside
            // that application package.
            intent.setClassName("com.galvira.tensionboard2", WallWizardActivity::class.java.canonicalName.toString())

            // Indicate which wall to edit, if any.
            intent.putExtra("wallUUID", wallUUID)

            return intent
        }
    }
}
