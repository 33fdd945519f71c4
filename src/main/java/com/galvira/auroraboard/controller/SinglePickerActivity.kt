/*
 * Shows a single-choice picker as its own screen. A caller builds the intent with newStartIntent.
 * onCreate reads the same extra keys into fields, then sets the title and the up arrow.
 * createFragment passes those fields to SinglePickerFragmentForActivity and keeps the new fragment
 * in a field.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment

class SinglePickerActivity : SingleFragmentActivity() {
    /**
     * createFragment requires this key, so an intent without the optionsUUID extra makes it throw
     * there.
     */
    private var optionsUUID: String? = null
    private var currentValue: String? = null
    private var clearButtonText: String? = null
    private var isSearchable = false
    private var singlePickerFragmentForActivity: SinglePickerFragmentForActivity? = null

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        // Each extra is cast with as?, so a missing or wrongly typed extra becomes null here
        // instead of failing. The title then falls back to an empty string and isSearchable to
        // false.
        val title =
            (this.intent.getSerializableExtra(
                "title"
            ) as? String) ?: ""
        optionsUUID =
            this.intent.getSerializableExtra(
                "optionsUUID"
            ) as? String
        currentValue =
            this.intent.getSerializableExtra(
                "currentValue"
            ) as? String
        clearButtonText =
            this.intent.getSerializableExtra(
                "clearButtonText"
            ) as? String
        isSearchable =
            (this.intent.getSerializableExtra(
                "isSearchable"
            ) as? Boolean) ?: false

        setTitle(title)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // The fields are filled before super.onCreate, so they are already set if the base class
        // asks for the fragment during its own onCreate.
        super.onCreate(savedInstanceState)
    }

    override fun createFragment(): Fragment {
        val singlePickerFragmentForActivity =
            SinglePickerFragmentForActivity.newInstance(
                this.optionsUUID!!,
                this.currentValue,
                this.clearButtonText,
                this.isSearchable,
            )

        this.singlePickerFragmentForActivity = singlePickerFragmentForActivity
        return singlePickerFragmentForActivity
    }

    override fun onOptionsItemSelected(
        item: MenuItem
    ): Boolean {
        // The up arrow closes this screen, but the item is still passed to super and super's
        // result is returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun newStartIntent(
            context: Context,
            title: String,
            optionsUUID: String,
            currentValue: String?,
            clearButtonText: String?,
            isSearchable: Boolean,
        ): Intent {
            // These extra keys must match the ones read in onCreate. A null currentValue or
            // clearButtonText is stored as null and read back as null.
            return Intent(context, SinglePickerActivity::class.java).also {
                it.putExtra("title", title)
                it.putExtra("optionsUUID", optionsUUID)
                it.putExtra("currentValue", currentValue)
                it.putExtra("clearButtonText", clearButtonText)
                it.putExtra("isSearchable", isSearchable)
            }
        }
    }
}
