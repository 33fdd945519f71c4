/*
 * Shows a bid-creation screen: newStartIntent stores a BidSeeds value under "seedData", and
 * createFragment reads that key back to build the CreateBidFragment, so both must use the same
 * key.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.model.BidSeeds

class CreateBidActivity : SingleFragmentActivity() {

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun createFragment(): Fragment {
        val serializable = intent.getSerializableExtra("seedData")
        // The cast fails if the extra is missing or holds another type.
        return CreateBidFragment.newInstance(serializable as BidSeeds)
    }

    companion object {

        fun newStartIntent(context: Context, seedData : BidSeeds): Intent {
            val intent = Intent(context, CreateBidActivity::class.java)
            intent.putExtra("seedData", seedData)
            return intent
        }
    }
}
