/*
 * Hosts a SearchFragment in a SingleFragmentActivity, passing it a view model cache key taken from
 * the launch intent.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

class SearchActivity : SingleFragmentActivity() {

    companion object {
        fun newStartIntent(context: Context, viewModelCacheKey: String): Intent {

            val intent = Intent(context, SearchActivity::class.java)

            intent.putExtra("viewModelCacheKey", viewModelCacheKey)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun createFragment(): Fragment {
        // The key is required, so a missing extra throws. The same string is handed unchanged to
        // SearchFragment.newInstance.
        val viewModelCacheKey = intent.getSerializableExtra("viewModelCacheKey") as? String
                ?: throw NullPointerException("SearchActivity: createFragment: No viewModelCacheKey in intent extras.")
        return SearchFragment.newInstance(viewModelCacheKey)
    }
}
