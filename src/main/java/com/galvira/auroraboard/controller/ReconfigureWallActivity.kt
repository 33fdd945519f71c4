/*
 * Shows a scrollable list of walls for one climb and lets the user pick one. The climb UUID from
 * the launching intent builds a ReconfigureWallViewModel, whose load() fetches the walls off the
 * main thread. When its state becomes LOADED the adapter refreshes, and each row reads its wall
 * from viewModel.walls. Tapping a row that has a wall caches that wall through the view model,
 * returns RESULT_OK with an empty result intent and closes the screen. The Up button closes it
 * without setting a result.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.CircuitPickerView
import com.galvira.auroraboard.view.pixelsFromDeviceIndependentPixels

class ReconfigureWallActivity : AppCompatActivity() {

    companion object {

        /**
         * Builds the launch intent by naming the target as a package string plus this class's
         * canonical name, and stores the climb UUID under EXTRA_CLIMB_UUID for climbUUID() to read
         * back.
         */
        fun startIntent(climbUUID: String): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.tensionboard2", ReconfigureWallActivity::class.java.canonicalName.toString())
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            return intent
        }

        /**
         * The result carries no data; the chosen wall is passed on through cacheRecentlyUsedWall
         * instead.
         */
        private fun resultIntent(): Intent {
            val intent = Intent()
            return intent
        }

        private fun climbUUID(intent: Intent): String {
            // as? turns a missing extra, or one that is not a String, into null, which then
            // throws, so the activity cannot run without a climb UUID.
            val climbUUID = intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String
            return climbUUID ?: throw NullPointerException("<ReconfigureWallActivity> No climb UUID in intent extras.")
        }
    }

    // ViewModels

    private val viewModel: ReconfigureWallViewModel by lazy {
        // Evaluated on first access, which happens in onCreate. ViewModelProvider keeps the same
        // view model across configuration changes, so the factory only builds a new one when none
        // is stored for this activity.
        val intent = this.intent
        val k: String = climbUUID(intent)
        val factory = ReconfigureWallViewModel.Factory(k)
        val vm = ViewModelProvider(this, factory)
        vm.get(ReconfigureWallViewModel::class.java)
    }

    // Controllers

    // idiom: adapter
    private val adapter = Adapter()

    // Activity lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // JIT-initialize MVVM glue.

        viewModel.state.observe(this, Observer<ReconfigureWallViewModel.State> { state: ReconfigureWallViewModel.State ->
            when (state) {
                // INITIAL and LOADING change nothing on screen. LiveData only delivers to this
                // observer once the activity is started, so the list is already attached when
                // LOADED triggers a refresh.
                ReconfigureWallViewModel.State.INITIAL -> null
                ReconfigureWallViewModel.State.LOADING -> null
                // A recreated activity gets the stored LOADED state at once and redraws the kept
                // walls; its own call to load() returns immediately because the state is no longer
                // INITIAL.
                ReconfigureWallViewModel.State.LOADED -> adapter.notifyDataSetChanged()
            }
        })

        // Get data.

        viewModel.load()

        // Set up the view.

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val context: Context = this
        var view: View

        // The layout is built in code: a full-screen CoordinatorLayout holding a full-screen
        // CircuitPickerView list.
        val root = CoordinatorLayout(context)
        run {
            view = root

            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            view.layoutParams = params

            view
        }
        val list = CircuitPickerView(context)
        run {
            view = list

            val params = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            view.layoutParams = params

            // Keeps the existing left, top and right padding, and sets the bottom to 84 dp
            // converted to pixels for this device's density.
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, pixelsFromDeviceIndependentPixels(context, 84f).toInt())
        }
        list.setLayoutManager(LinearLayoutManager(context))
        list.setAdapter(this.adapter)
        root.addView(list)

        setContentView(root)
    }

    /**
     * Up in the action bar finishes the activity, but the call still falls through to the
     * superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onCancelClicked()
        }
        return super.onOptionsItemSelected(item)
    }

    // MVC flow control

    private fun onCancelClicked() {
        finish()
    }

    /**
     * Order matters: the wall is cached and the result is set before finish(), so the caller sees
     * RESULT_OK when this activity closes.
     */
    private fun onWallClicked(wall: Wall) {
        Log.d("<AuroraBoard>", "<setting><ReconfigureWallActivity><onClimbSaved> BEGIN")
        this.viewModel.cacheRecentlyUsedWall(wall)
        val intent = resultIntent()
        setResult(RESULT_OK, intent)
        finish()
        Log.d("<AuroraBoard>", "<setting><ReconfigureWallActivity><onClimbSaved> END")
    }

    // helper classes

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutInflater = layoutInflater
            val view: View = layoutInflater.inflate(R.layout.list_item_description_checkmark, parent, false)
            return ViewHolder(view)
        }

        /**
         * An index outside viewModel.walls clears the row instead of throwing, and a cleared row
         * ignores taps.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, index: Int) {
            val walls = viewModel.walls
            if (0 <= index && index < walls.size) {
                viewHolder.setItem(walls[index])
            } else {
                viewHolder.clearItem()
            }
        }

        /**
         * Reads the size straight from the view model. walls is replaced on the main thread just
         * before LOADED, so the count changes together with the refresh.
         */
        override fun getItemCount(): Int = viewModel.walls.size
    }

    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        // data

        private var wall: Wall? = null

        // init

        init {
            // The holder listens for taps on the whole row; onClick acts only when wall is set.
            itemView.setOnClickListener(this)
        }

        // behavior

        fun setItem(wall: Wall) {
            this.wall = wall

            // A wall whose productSizeId has no product size falls back to clearItem, which also
            // drops the wall, so that row cannot be picked.
            val productSize = AllServices.readProductSize(wall.productSizeId)
            if (productSize == null) {
                clearItem()
            } else {
                itemView.findViewById<TextView>(R.id.label).text = productSize.name
                itemView.findViewById<TextView>(R.id.description).text = productSize.description

                val checkmark: ImageView = itemView.findViewById(R.id.checkmark)
                // The checkmark is hidden in every case, so no row shows as selected.
                checkmark.visibility = View.GONE
            }
        }

        fun clearItem() {
            this.wall = null

            itemView.findViewById<TextView>(R.id.label).setText("[unknown]")
            itemView.findViewById<TextView>(R.id.description).setText("")

            val checkmark: ImageView = itemView.findViewById(R.id.checkmark)
            checkmark.visibility = View.GONE
        }

        // View.OnClickListener

        override fun onClick(view: View) {
            val wall = this.wall
            if (wall != null) {
                onWallClicked(wall)
            }
        }
    }
}
