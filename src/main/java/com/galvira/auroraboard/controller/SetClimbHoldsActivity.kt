/*
 * Hosts the hold-setting fragment for a climb whose SetClimbViewModel sits in ViewModelCache under
 * a string key passed in the start intent. onCreate reads that key and sets the title from the
 * view model before super.onCreate runs. createFragment hands the same key to the fragment and
 * keeps a reference so the toolbar's up button can be routed to it. The fragment reports back
 * through onBackClicked, which simply closes, or through onClimbSaved, which returns the saved
 * climb's UUID with RESULT_OK.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

class SetClimbHoldsActivity : SingleFragmentActivity(), SetClimbHoldsHost
{
    companion object {
        /**
         * Stores the key under the extra name that onCreate reads back, so callers should build
         * the intent here.
         */
        fun newStartIntent(context: Context, viewModelCacheKey: String) : Intent {
            val intent = Intent(context, SetClimbHoldsActivity::class.java)
            intent.putExtra("viewModelCacheKey", viewModelCacheKey);
            return intent
        }
    }

    private var viewModelCacheKey: String? = null
    private var setClimbHoldsFragment: SetClimbHoldsFragment? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // A String put with putExtra is read back through getSerializableExtra; a missing or
        // non-String extra throws here.
        viewModelCacheKey = (intent.getSerializableExtra("viewModelCacheKey") as? String)
                ?: throw NullPointerException("SetClimbHoldsActivity: onCreate: No viewModelCacheKey in intent extras.")
        val viewModel: Any? = ViewModelCache.getViewModel(viewModelCacheKey!!)
        val setClimbViewModel = viewModel as? SetClimbViewModel
        // If the cache has no entry or holds another type, the title is left unchanged.
        if (setClimbViewModel != null)
            setTitle(resources.getString(setClimbViewModel.title))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        super.onCreate(savedInstanceState)
    }

    override fun createFragment(): Fragment
    {
        return (SetClimbHoldsFragment.newInstance(viewModelCacheKey
                ?: throw NullPointerException("SetClimbHoldsActivity: createFragment: viewModelCacheKey is null.")))
                .also{ setClimbHoldsFragment = it }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // The up arrow goes to the fragment, which may ask for confirmation before calling back
        // into onBackClicked, instead of finishing directly.
        if (item.itemId == android.R.id.home) {
            setClimbHoldsFragment?.onBackClicked()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackClicked() {
        Log.d("<AuroraBoard>", "<setting><SetClimbHoldsActivity><onBackClicked> Back was clicked!")
        finish()
    }

    override fun onClimbSaved(climbUUID: String) {
        Log.d("<AuroraBoard>", "<setting><SetClimbHoldsActivity><onClimbSaved> BEGIN")
        val result = Intent()
        result.putExtra("climbUUID", climbUUID)
        // The result has to be set before finish for the caller to receive it.
        setResult(Activity.RESULT_OK, result)
        finish()
    }

}
