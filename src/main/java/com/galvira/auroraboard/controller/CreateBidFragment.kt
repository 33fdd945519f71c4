/*
 * Screen for recording a bid on a climb. It builds a fixed list of rows (climb, user, date and
 * time, angle, attempts, comment), fills them from CreateBidViewModel and writes edits back into
 * it. Date, time, angle and attempt pickers are opened as target fragments, and their choices come
 * back through onActivityResult, which sets the view model field and re-renders. The view model's
 * state LiveData drives update, which toggles the spinner, shows a failure dialog, rebuilds the
 * menu and finishes the activity with RESULT_OK once the state is SAVED.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.CreateBidViewModel

import java.util.Date

class CreateBidFragment : Fragment() {
    /**
     * Needs the "seedData" argument that newInstance sets; without it the !! throws the first time
     * viewModel is read. ViewModelProvider reuses an existing instance for this fragment, so the
     * Factory and its seed are used only when none exists yet.
     */
    private val viewModel: CreateBidViewModel by lazy {
        val seedData = arguments!!.getSerializable("seedData")!! as BidSeeds
        ViewModelProvider(this, CreateBidViewModel.Factory(seedData)).get(CreateBidViewModel::class.java)
    }
    private lateinit var spinner: View
    private lateinit var list: ViewGroup
    private lateinit var climbNameTextView: TextView
    private lateinit var usernameTextView: TextView
    private lateinit var dateTextView: TextView
    private lateinit var timeTextView: TextView
    private lateinit var angleTextView: TextView
    private var bidCountTextView: TextView? = null
    private var commentEditText: EditText? = null
    /**
     * Keys of picker option lists stored in ViewModelCache; onActivityResult clears every key here
     * on any result, including a cancel.
     */
    private val viewModelKeysToClearOnResult: MutableSet<String> = mutableSetOf()

    companion object {
        // The fragment reads seedData back out of its arguments bundle, so it must be created here
        // rather than with the bare constructor.
        fun newInstance(seedData: BidSeeds): Fragment {
            val bundle = Bundle()
            bundle.putSerializable("seedData", seedData)
            val fragment = CreateBidFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observing with the fragment as owner means delivery waits until the fragment is started,
        // after onCreateView has set the lateinit views that update touches.
        this.viewModel.state.observe(this, Observer { this.update() })
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The Save item is left out while saving; update calls invalidateOptionsMenu on each
        // render, so the menu is rebuilt whenever the state changes.
        if (this.viewModel.state.value != CreateBidViewModel.State.SAVING) {
            val menuItem =
                menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.Save)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Runs for every item, the home-up arrow included, before the item is dispatched.
        this.hideKeyboard()
        when (item.itemId) {
            MENU_SAVE -> {
                this.onSaveClicked()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(R.layout.fragment_create_bid, container, false)
        (this.activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById(R.id.toolbar))
        (this.activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        spinner = view.findViewById(R.id.spinner)
        list = view.findViewById(R.id.list)
        // Reused by each run block below. Each row is inflated against list with attachToRoot
        // false, so it gets list's layout params, then added by hand; the order of the blocks is
        // the order of the rows.
        var child: View
        run {
            child = inflater.inflate(R.layout.list_item_detail, list, false)
            list.addView(child)
            val label = child.findViewById<TextView>(R.id.label)
            label.setText(R.string.Climb)
            climbNameTextView = child.findViewById(R.id.detail)
            // Climb and user rows are read-only; tapping one only dismisses the keyboard.
            child.setOnClickListener {
                hideKeyboard()
            }
        }
        run {
            child = inflater.inflate(R.layout.list_item_detail, list, false)
            list.addView(child)
            val label = child.findViewById<TextView>(R.id.label)
            label.setText(R.string.User)
            usernameTextView = child.findViewById(R.id.detail)
            child.setOnClickListener {
                hideKeyboard()
            }
        }
        run {
            child = inflater.inflate(R.layout.list_item_date_and_time, list, false)
            list.addView(child)
            val label = child.findViewById<TextView>(R.id.label)
            label.setText(R.string.Date)
            dateTextView = child.findViewById(R.id.date)
            timeTextView = child.findViewById(R.id.time)
            dateTextView.setOnClickListener {
                this.onDateClicked()
            }
            timeTextView.setOnClickListener {
                this.onTimeClicked()
            }
        }
        run {
            child = inflater.inflate(R.layout.list_item_detail, list, false)
            list.addView(child)
            val label = child.findViewById<TextView>(R.id.label)
            label.setText(R.string.Angle)
            angleTextView = child.findViewById(R.id.detail)
            child.setOnClickListener {
                this.onAngleClicked()
            }
        }
        run {
            child = inflater.inflate(R.layout.list_item_detail, list, false)
            list.addView(child)
            child.findViewById<TextView>(R.id.label).setText(R.string.Attempts)
            bidCountTextView = child.findViewById(R.id.detail)
            child.setOnClickListener {
                this.onBidCountClicked()
            }
        }
        run {
            child = inflater.inflate(R.layout.list_item_comment, list, false)
            list.addView(child)
            val label = child.findViewById<TextView>(R.id.label)
            label.setText(R.string.Comment)
            val text = child.findViewById<EditText>(R.id.comment)
            // The text is set before the watcher is added, so filling the field does not write
            // back into the view model.
            text.setText(this.viewModel.comment)
            commentEditText = text
            text.addTextChangedListener(object : TextWatcher {

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                               after: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Only the stored value is trimmed: typing " hi " leaves the field as typed
                    // but sets comment to "hi".
                    val commentText = text.text.toString().trim()
                    viewModel.comment = commentText
                }
            })
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The views exist by now, so this first render fills them even before the state LiveData
        // delivers a value.
        this.update()
    }

    private fun onDateClicked() {
        this.hideKeyboard()
        // The picker starts at the current climbedAt and returns its choice to onActivityResult
        // under REQUEST_DATE. If fragmentManager is null, nothing is shown.
        DatePickerFragment.newInstance(viewModel.climbedAt).let {
            it.setTargetFragment(this, REQUEST_DATE)
            this.fragmentManager?.let { manager -> it.show(manager, "DatePickerFragment") }
        }
    }

    private fun onTimeClicked() {
        this.hideKeyboard()
        TimePickerFragment.newInstance(viewModel.climbedAt).let {
            it.setTargetFragment(this, REQUEST_TIME)
            this.fragmentManager?.let { manager -> it.show(manager, "TimePickerFragment") }
        }
    }

    private fun onAngleClicked() {
        this.hideKeyboard()
        // If the climb's layout cannot be read, the method returns and no picker opens.
        val layout = AllServices.readLayout(viewModel.climb.layoutId) ?: return
        val angles = AllServices.readAngles(layout.productId)
        val options = angles.map {
            // The value is the bare number and the label adds a degree sign, e.g. 40 gives value
            // "40" and label "40°"; onActivityResult parses the value back with toInt.
            SinglePickerOption("${it}", "${it}°")
        }
        // The option list is handed to the picker through ViewModelCache; only the key travels in
        // the fragment arguments.
        val cacheKey = ViewModelCache.cacheViewModel(options)
        this.viewModelKeysToClearOnResult.add(cacheKey)
        SinglePickerFragment.newInstance(
                title = getString(R.string.angle),
                optionsUUID = cacheKey,
                currentValue = "${viewModel.angle}",
                clearButtonText = null
        ).apply {
            setTargetFragment(this@CreateBidFragment, REQUEST_ANGLE)
            this@CreateBidFragment.fragmentManager?.let { show(it, "SinglePickerFragment") }
        }
    }

    private fun onBidCountClicked() {
        this.hideKeyboard()
        val bidCounts = viewModel.bidCounts
        val options = bidCounts.map {
            // Value and label are the same text, e.g. 3 gives "3" for both.
            SinglePickerOption("${it}", "${it}")
        }
        val cacheKey = ViewModelCache.cacheViewModel(options)
        this.viewModelKeysToClearOnResult.add(cacheKey)
        SinglePickerFragment.newInstance(
                title = getString(R.string.Attempts),
                optionsUUID = cacheKey,
                currentValue = "${viewModel.bidCount}",
                clearButtonText = null
        ).apply {
            setTargetFragment(this@CreateBidFragment, REQUEST_BID_COUNT)
            this@CreateBidFragment.fragmentManager?.let { show(it, "SinglePickerFragment") }
        }
    }

    private fun hideKeyboard() {
        // Uses list's context and window token, so it needs onCreateView to have run first.
        val context = this.list.context
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.let {
            it.hideSoftInputFromWindow(this.list.windowToken, 0)
        }
        // Moving focus to the list takes it away from the comment field.
        this.list.requestFocus()
    }

    private fun update() {
        // Once saved, the activity finishes with RESULT_OK and an empty Intent, and none of the
        // rows are refreshed.
        if (this.viewModel.state.value == CreateBidViewModel.State.SAVED) {
            val activity = this.requireActivity()
            val data = Intent()
            activity.setResult(Activity.RESULT_OK, data)
            activity.finish()
            return
        }
        if (this.viewModel.state.value == CreateBidViewModel.State.SAVING) {
            this.spinner.visibility = View.VISIBLE
        } else {
            this.spinner.visibility = View.GONE
        }
        // context is null while the fragment is detached; the text still updates, but the colour
        // calls are skipped.
        val context = this.context
        this.climbNameTextView.text = this.viewModel.climb.name
        val user = AllServices.readUser(this.viewModel.userID)
        // An unknown user id shows an empty name.
        val username = user?.username ?: ""
        this.usernameTextView.text = username
        val climbedAt = this.viewModel.climbedAt
        this.dateTextView.text = dateFormatter.format(climbedAt)
        if (context != null) {
            this.dateTextView.setTextColor(
                    ContextCompat.getColor(context, R.color.colorPrimary)
            )
        }
        this.timeTextView.text = timeFormatter.format(climbedAt)
        if (context != null) {
            this.timeTextView.setTextColor(
                    ContextCompat.getColor(context, R.color.colorPrimary)
            )
        }
        this.angleTextView.text = "${this.viewModel.angle}°"
        if (context != null) {
            this.angleTextView.setTextColor(
                    ContextCompat.getColor(context, R.color.colorPrimary)
            )
        }
        this.bidCountTextView?.let {
            it.text = "${this.viewModel.bidCount}"
            if (context != null) {
                it.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            }
        }

        // The dialog is built and shown on each render that sees FAILED, and clearFailed is called
        // straight after showing it.
        when (this.viewModel.state.value) {
            CreateBidViewModel.State.FAILED -> {
                val dialog = AlertDialog.Builder(this.requireContext()).create()
                dialog.setTitle("Alert")
                dialog.setMessage("Could not save data.")
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, which ->
                    // dismiss
                }
                dialog.show()
                this.viewModel.clearFailed()
            }
            else -> { }
        }

        (this.activity)?.invalidateOptionsMenu()
    }

    private fun onSaveClicked() {
        this.viewModel.save()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cleared before the result checks, so a cancelled or empty result still releases the
        // cached option lists.
        ViewModelCache.clearCaches(keys = this.viewModelKeysToClearOnResult)
        this.viewModelKeysToClearOnResult.clear()
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (data == null) {
            return
        }
        // The date and time pickers both return a full Date under "date", so both requests take
        // the same path.
        if (requestCode == REQUEST_DATE || requestCode == REQUEST_TIME) {
            // A missing or wrongly typed extra throws instead of being skipped.
            val date = data.getSerializableExtra("date") as? Date ?:
                    throw NullPointerException("CreateBidFragment: onActivityResult: date value not in extras.")
            viewModel.climbedAt = date
            this.update()
        } else if (requestCode == REQUEST_ANGLE) {
            val value = data.getSerializableExtra("value") as? String ?:
                    throw NullPointerException("CreateBidFragment: onActivityResult: angle value not in extras.")
            // toInt throws on text that is not an integer. The values come from the options built
            // in onAngleClicked, which are plain numbers.
            this.viewModel.angle = value.toInt()
            this.update()
        } else if (requestCode == REQUEST_BID_COUNT) {
            val value = data.getSerializableExtra("value") as? String ?:
            throw NullPointerException("CreateBidFragment: onActivityResult: bidCount value not in extras.")
            this.viewModel.bidCount = value.toInt()
            this.update()
        }
    }
}
