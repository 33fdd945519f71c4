/*
 * Renders a form for logging one ascent of a climb, backed by a CreateAscentViewModel built from
 * the serialized seed data in the fragment's arguments. onCreateView builds the form as a vertical
 * list of inflated rows and keeps their value views in fields. update() copies the view model's
 * current values into those views; it runs on every state change and after every edit. Date, time,
 * angle, attempts and difficulty are edited in picker dialogs that report back through
 * onActivityResult under separate request codes, and the option lists for those pickers are handed
 * over through ViewModelCache keys that are tracked for clearing. Saving can first ask for a
 * benchmark confirmation, and once the state reaches SAVED the host activity finishes with
 * RESULT_OK.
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
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.CreateAscentViewModel
import java.util.Date

/**
 * Implements OnCheckedChangeListener so the benchmark switch can report its changes straight to
 * this fragment.
 */
class CreateAscentFragment: Fragment(), CompoundButton.OnCheckedChangeListener {

    companion object {
        /**
         * The seeds are stored under "seedData", the same key the lazy viewModel reads. Creating
         * the fragment any other way leaves the arguments unset.
         */
        fun newInstance(seedData: AscentSeeds): Fragment {
            val fragment = CreateAscentFragment()
            fragment.arguments = Bundle().apply { this.putSerializable("seedData", seedData) }
            return fragment
        }
    }

    /**
     * Built on first access. arguments!! throws if the fragment was not created through
     * newInstance. Because the provider is scoped to this fragment, later accesses return the same
     * view model, and the factory's seeds only matter when it is first created.
     */
    private val viewModel: CreateAscentViewModel by lazy {
        val seeds = arguments!!.getSerializable("seedData") as AscentSeeds
        val factory = CreateAscentViewModel.Factory(seeds)
        ViewModelProvider(this, factory).get(CreateAscentViewModel::class.java)
    }

    /**
     * Holds the ViewModelCache keys of option lists handed to pickers. They are released together
     * in onActivityResult, which runs for any picker result.
     */
    private val viewModelKeysToClearOnResult: MutableSet<String> = mutableSetOf()

    private lateinit var spinner: View

    private lateinit var list: ViewGroup
    private lateinit var climbNameTextView: TextView
    private lateinit var usernameTextView: TextView
    private lateinit var dateTextView: TextView
    private lateinit var timeTextView: TextView
    private lateinit var angleTextView: TextView
    /**
     * Null until onCreateView assigns it; update writes to it only when it is set.
     */
    private var bidCountTextView: TextView? = null
    private lateinit var firstStar: ImageView
    private lateinit var secondStar: ImageView
    private lateinit var thirdStar: ImageView
    private lateinit var difficultyTextView: TextView
    // Only present when the session user may set benchmarks.
    private var isBenchmarkSlider: SwitchCompat? = null
    private lateinit var commentEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each state change reruns update, so the spinner, the menu, the failure alert and the
        // finish-on-save all follow the save progress.
        viewModel.state.observe(this) { update() }
        // Without this call onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // While a save is running, the Save item is left out entirely so it cannot be tapped
        // again. At other times it is shown but enabled only when isSavable() agrees. update ends
        // by invalidating the menu, so this check runs again after every change.
        if (viewModel.state.value != CreateAscentViewModel.State.SAVING) {
            val saveItem = menu.add(Menu.NONE, MENU_SAVE, 0, R.string.Save)
            saveItem.isEnabled = viewModel.isSavable()
            saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Runs before any item is handled. The comment text has already been stored by its
        // watcher, so dismissing the keyboard loses nothing.
        hideKeyboard()

        return when (item.itemId) {
            MENU_SAVE -> { onSaveClicked(); true}
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_ascent, container, false)

        (activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById(R.id.toolbar))
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.spinner = view.findViewById(R.id.spinner)

        this.list = view.findViewById(R.id.list)

        // Each row is inflated against list for its layout params but not attached, then added
        // explicitly. Its value view is kept in a field for update to fill.
        this.list.addView(
            inflater.inflate(R.layout.list_item_detail, list, false).apply {
                this.findViewById<TextView>(R.id.label).setText(R.string.Climb)
                this@CreateAscentFragment.climbNameTextView = this.findViewById(R.id.detail)
                // Read-only rows do nothing on tap except dismiss the keyboard and take focus off
                // the comment field.
                this.setOnClickListener { hideKeyboard() }
            }
        )

        this.list.addView(
            inflater.inflate(R.layout.list_item_detail, list, false).apply {
                this.findViewById<TextView>(R.id.label).setText(R.string.User)
                this@CreateAscentFragment.usernameTextView = this.findViewById(R.id.detail)
                this.setOnClickListener { hideKeyboard() }
            }
        )

        this.list.addView(
            inflater.inflate(R.layout.list_item_date_and_time, list, false).apply {
                this.findViewById<TextView>(R.id.label).setText(R.string.Date)
                this@CreateAscentFragment.dateTextView = this.findViewById(R.id.date)
                this@CreateAscentFragment.timeTextView = this.findViewById(R.id.time)
                // Date and time are separate tap targets, but both pickers edit the same climbedAt
                // value.
                this@CreateAscentFragment.dateTextView.setOnClickListener { onDateClicked() }
                this@CreateAscentFragment.timeTextView.setOnClickListener { onTimeClicked() }
            }
        )

        this.list.addView(
            inflater.inflate(R.layout.list_item_detail, list, false).apply {
                this.findViewById<TextView>(R.id.label).setText(R.string.Angle)
                this@CreateAscentFragment.angleTextView = this.findViewById(R.id.detail)
                this.setOnClickListener { onAngleClicked() }
            }
        )

        this.list.addView(
            inflater.inflate(R.layout.list_item_detail, list, false).apply {
                this.findViewById<TextView>(R.id.label).setText(R.string.Attempts)
                this@CreateAscentFragment.bidCountTextView = this.findViewById(R.id.detail)
                this.setOnClickListener { onBidCountClicked() }
            }
        )

        this.list.addView(
            inflater.inflate(R.layout.list_item_stars, list, false).apply {
                this.findViewById<TextView>(R.id.label).setText(R.string.Quality)
                this@CreateAscentFragment.firstStar = this.findViewById(R.id.first_star)
                this@CreateAscentFragment.secondStar = this.findViewById(R.id.second_star)
                this@CreateAscentFragment.thirdStar = this.findViewById(R.id.third_star)
                // Each star passes its position as the quality: 1, 2 or 3.
                this@CreateAscentFragment.firstStar.setOnClickListener { onStarClicked(1) }
                this@CreateAscentFragment.secondStar.setOnClickListener { onStarClicked(2) }
                this@CreateAscentFragment.thirdStar.setOnClickListener { onStarClicked(3) }
            }
        )

        this.list.addView(
            inflater.inflate(R.layout.list_item_detail, list, false).apply {
                this.findViewById<TextView>(R.id.label).setText(R.string.Difficulty)
                this@CreateAscentFragment.difficultyTextView = this.findViewById(R.id.detail)
                this.setOnClickListener { onDifficultyClicked() }
            }
        )

        // The benchmark row exists only for users with the "benchmark" capability. Otherwise
        // isBenchmarkSlider stays null, and both update and onCheckedChanged have nothing to act
        // on.
        if (AllServices.canSessionUser("benchmark")) {
            this.list.addView(
                inflater.inflate(R.layout.list_item_slider, null).apply {
                    this.findViewById<TextView>(R.id.label).setText(R.string.Benchmark)
                    this@CreateAscentFragment.isBenchmarkSlider = this.findViewById(R.id.slider)
                    this@CreateAscentFragment.isBenchmarkSlider?.setOnCheckedChangeListener(this@CreateAscentFragment)
                }
            )
        }

        this.list.addView(
            inflater.inflate(R.layout.list_item_comment, list, false).apply {
                this.findViewById<TextView>(R.id.label).setText(R.string.Comment)
                this@CreateAscentFragment.commentEditText = this.findViewById(R.id.comment)
                // The stored comment is filled in before the watcher is attached, so this initial
                // setText does not write back into the view model.
                this@CreateAscentFragment.commentEditText.setText(viewModel.comment)
                this@CreateAscentFragment.commentEditText.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // The view model gets the trimmed text while the field keeps what was
                        // typed. For example, "  nice  " is stored as "nice".
                        val comment = commentEditText.text.toString().trim()
                        viewModel.comment = comment
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
            }
        )

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // First full render. By now onCreateView has assigned every lateinit view that update
        // touches.
        update()
    }

    private fun onStarClicked(quality: Int) {
        hideKeyboard()
        // Sets the quality and redraws right away. Tapping the same star again just sets the same
        // value.
        viewModel.setQuality(quality)
        update()
    }

    private fun onDateClicked() {
        hideKeyboard()
        // The picker opens on the current climbedAt. The target fragment and request code route
        // its answer to onActivityResult as REQUEST_DATE.
        val it = DatePickerFragment.newInstance(viewModel.climbedAt)
        it.setTargetFragment(this, REQUEST_DATE)
        fragmentManager?.let { manager -> it.show(manager, "DatePickerFragment") }
    }

    private fun onTimeClicked() {
        hideKeyboard()
        val it = TimePickerFragment.newInstance(viewModel.climbedAt)
        it.setTargetFragment(this, REQUEST_TIME)
        fragmentManager?.let { manager -> it.show(manager, "TimePickerFragment") }
    }

    private fun onAngleClicked() {
        hideKeyboard()

        // If the climb's layout cannot be read, no picker opens. Angles come from the layout's
        // product: each option's value is the bare number and its label adds a degree sign, so 40
        // becomes ("40", "40°"). The preselected string "${viewModel.angle}" uses the same format
        // as the values, so it can match.
        AllServices.readLayout(viewModel.climb.layoutId)?.let { layout ->
            val angles = AllServices.readAngles(layout.productId)
            val options = angles.map { SinglePickerOption("$it", "$it°") }
            // The picker receives only the cache key. Recording the key lets onActivityResult
            // release the list.
            val key = ViewModelCache.cacheViewModel(options)
            viewModelKeysToClearOnResult.add(key)

            val it = SinglePickerFragment.newInstance(getString(R.string.angle), key, "${viewModel.angle}", null)
            it.setTargetFragment(this, REQUEST_ANGLE)
            fragmentManager?.let { manager -> it.show(manager, "SinglePickerFragment") }
        }
    }

    private fun onBidCountClicked() {
        hideKeyboard()

        val bidCounts = viewModel.bidCounts
        // Value and label are the same text, e.g. ("3", "3"). The result is parsed back into an
        // Int in onActivityResult.
        val options = bidCounts.map { SinglePickerOption("$it", "$it") }
        val key = ViewModelCache.cacheViewModel(options)
        viewModelKeysToClearOnResult.add(key)

        val it = SinglePickerFragment.newInstance(getString(R.string.Attempts), key, "${viewModel.bidCount}", null)
        it.setTargetFragment(this, REQUEST_BID_COUNT)
        fragmentManager?.let { manager -> it.show(manager, "SinglePickerFragment") }
    }

    private fun onDifficultyClicked() {
        hideKeyboard()

        val difficulties = AllServices.readListedDifficultyGrades()
        val isRoute = viewModel.climb.isRoute

        // The value is the grade's difficulty number as a string. The label is the route name or
        // the boulder name, depending on the climb's type.
        val options = difficulties.map {
            SinglePickerOption(
                it.difficulty.toString(),
                if (isRoute) it.routeName else it.boulderName
            )
        }

        val key = ViewModelCache.cacheViewModel(options)
        this.viewModelKeysToClearOnResult.add(key)

        val it = SinglePickerFragment.newInstance(getString(R.string.Difficulty), key, "${viewModel.difficulty}", null)
        it.setTargetFragment(this, REQUEST_DIFFICULTY)
        fragmentManager?.let { manager -> it.show(manager, "SinglePickerFragment") }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        hideKeyboard()

        // Compares the button against the field, so any other button is ignored. When there is no
        // benchmark row, the field is null and no branch matches.
        when (buttonView) {
            isBenchmarkSlider -> { viewModel.isBenchmark = isChecked }
        }
    }

    private fun hideKeyboard() {
        // Hides the soft keyboard for the list's window. requestFocus then moves focus off the
        // comment field.
        val imm = list.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(list.windowToken, 0)
        list.requestFocus()
    }

    private fun update() {
        // SAVED ends the screen: the activity finishes with RESULT_OK and an empty Intent, and no
        // views are refreshed.
        if (viewModel.state.value == CreateAscentViewModel.State.SAVED) {
            requireActivity().also { activity ->
                activity.setResult(Activity.RESULT_OK, Intent())
                activity.finish()
            }

            return
        }

        // --- Record data ---
        val state = viewModel.state.value
        // The spinner shows only during SAVING; every other state hides it.
        this.spinner.visibility = if (state == CreateAscentViewModel.State.SAVING) View.VISIBLE else View.GONE

        val context = this.context
        this.climbNameTextView.text = viewModel.climb.name

        // An unknown user ID shows empty text rather than failing.
        this.usernameTextView.text = AllServices.readUser(viewModel.userID)?.username ?: ""

        // --- Climb time ---
        viewModel.climbedAt.also { timestamp ->
            this.dateTextView.text = dateFormatter.format(timestamp)
            // The tint is applied only while the fragment has a context. Without one, the previous
            // color stays.
            if (context != null) { this.dateTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary)) }

            this.timeTextView.text = timeFormatter.format(timestamp)
            if (context != null) { this.timeTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary)) }
        }

        // --- Angle ---
        this.angleTextView.text = "${viewModel.angle}°"
        context?.let {
            this.angleTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorPrimary
                )
            )
        }

        // --- Bid count ---
        this.bidCountTextView?.let { bidCountTextView ->
            bidCountTextView.text = "${viewModel.bidCount}"
            context?.let {
                bidCountTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorPrimary
                    )
                )
            }
        }

        // --- Quality ---
        val quality = viewModel.quality
        // Only 1 to 3 counts as a valid quality. For 2, the first two stars are filled, the third
        // is empty, and all three take the primary tint. With no context the tint is 0.
        if (quality != null && 1 <= quality && quality <= 3) {
            this.firstStar.setImageResource(if (quality >= 1) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            this.secondStar.setImageResource(if (quality >= 2) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            this.thirdStar.setImageResource(if (quality >= 3) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            val color = if (context != null) ContextCompat.getColor(context, R.color.colorPrimary) else 0
            this.firstStar.setColorFilter(color)
            this.secondStar.setColorFilter(color)
            this.thirdStar.setColorFilter(color)
        } else {
            // A null or out-of-range quality is reset to null in the view model. All stars are
            // drawn empty and tinted with the error color to flag the missing rating.
            viewModel.setQuality(null)
            this.firstStar.setImageResource(R.drawable.ic_star_empty)
            this.secondStar.setImageResource(R.drawable.ic_star_empty)
            this.thirdStar.setImageResource(R.drawable.ic_star_empty)
            val color = if (context != null) ContextCompat.getColor(context, R.color.colorError) else 0
            this.firstStar.setColorFilter(color)
            this.secondStar.setColorFilter(color)
            this.thirdStar.setColorFilter(color)
        }

        // --- Difficulty ---
        val difficulty = viewModel.difficulty
        // A difficulty counts only if it resolves to a grade. A number with no matching grade is
        // cleared to null and shown as "?" in the error color.
        val grade = if (difficulty == null) null else AllServices.readDifficultyGrade(difficulty)

        if (grade != null) {
            this.difficultyTextView.text =
                if (viewModel.climb.isRoute) grade.routeName else grade.boulderName
            if (context != null) { this.difficultyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary)) }
        } else {
            viewModel.setDifficulty(null)
            this.difficultyTextView.text = "?"
            if (context != null) { this.difficultyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorError)) }
        }

        // --- isBenchmark ---
        this.isBenchmarkSlider?.isChecked = viewModel.isBenchmark

        // The alert appears once per failure. clearFailed resets the state so later updates do not
        // show it again.
        if (viewModel.state.value == CreateAscentViewModel.State.FAILED) {
            AlertDialog.Builder(requireContext()).create().also { it ->
                it.setTitle("Alert")
                it.setMessage("Could not save data.")
                it.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, which -> }
                it.show()
            }

            viewModel.clearFailed()
        }

        // Rebuilds the menu so the Save item reflects isSavable() and whether a save is running.
        activity?.invalidateOptionsMenu()
    }

    private fun onSaveClicked() {
        // Benchmark ascents need an explicit confirmation. Cancelling the dialog saves nothing.
        if (viewModel.isBenchmark) {
            this.confirmBenchmarkSave()
        } else {
            this.finishSave()
        }
    }

    private fun confirmBenchmarkSave() {
        AlertDialog.Builder(requireContext()).create().also { it ->
            it.setTitle(getString(R.string.confirm))
            it.setMessage(getString(R.string.confirm_benchmark))
            it.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel)) { _, _ -> }
            it.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_benchmark_ok)) { _, _ -> this.finishSave() }
            it.show()
        }
    }

    private fun finishSave() {
        // The result arrives through the state observer set in onCreate, which runs update; that
        // either finishes the activity or shows the failure alert.
        this.viewModel.save()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The cached option lists are released for every result, cancelled ones included, before
        // the result code is checked.
        ViewModelCache.clearCaches(this.viewModelKeysToClearOnResult)
        this.viewModelKeysToClearOnResult.clear()

        // Cancelled results and results without data leave the form unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        } else {
            if (data == null) { return }
        }

        if (requestCode == REQUEST_DATE || requestCode == REQUEST_TIME) {
            // Date and time pickers both return a whole Date under "date", which replaces
            // climbedAt. A missing or mistyped extra throws.
            val date = data.getSerializableExtra("date") as? Date
                ?: throw NullPointerException("CreateAscentFragment: onActivityResult: date value not in extras.")
            this.viewModel.climbedAt = date
            this.update()
        } else if (requestCode == REQUEST_ANGLE) {
            // The picker returns the chosen option's value string under "value", and it is parsed
            // as an Int, e.g. "40" becomes 40. A missing value throws the NullPointerException
            // below.
            val angle = (data.getSerializableExtra("value") as? String)?.toInt()
                ?: throw NullPointerException("CreateAscentFragment: onActivityResult: angle value not in extras.")
            this.viewModel.angle = angle
            this.update()
        } else if (requestCode == REQUEST_BID_COUNT) {
            val bidCount = (data.getSerializableExtra("value") as? String)?.toInt()
                ?: throw NullPointerException("CreateAscentFragment: onActivityResult: bidCount value not in extras.")
            this.viewModel.bidCount = bidCount
            this.update()
        } else if (requestCode == REQUEST_DIFFICULTY) {
            val difficulty = (data.getSerializableExtra("value") as? String)?.toInt()
                ?: throw NullPointerException("CreateAscentFragment: onActivityResult: difficulty value not in extras.")
            // The difficulty is stored as it comes back. If no grade matches it, the next update
            // clears it and shows "?".
            this.viewModel.setDifficulty(difficulty)
            this.update()
        }
    }
}
