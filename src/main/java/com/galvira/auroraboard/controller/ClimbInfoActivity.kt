/*
 * Displays a climb's details and its list of ascents at one wall angle, using a single
 * RecyclerView. The climb UUID and angle come from the launching intent and are passed to a lazily
 * created ClimbInfoViewModel. onCreate observes the view model's state and then calls load; every
 * state change redraws the whole list. Position 0 is a header row with the climb's fields, stats
 * and difficulty chart. Each later position is one ascent. Both row holders read the view model
 * directly instead of holding a copy, so they always show its current data.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Attempt
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbInfoAscent
import com.galvira.auroraboard.service.AllServices
import com.github.mikephil.charting.charts.BarChart

class ClimbInfoActivity : AppCompatActivity() {

    /**
     * Created on first access, which in practice is the setTitle call in onCreate. That access
     * unpacks the intent extras, so a missing UUID or angle throws there. The Factory lets the
     * provider build the view model with these two arguments; ViewModelProvider keys it to this
     * activity.
     */
    private val viewModel: ClimbInfoViewModel by lazy {
        val intent = this.intent
        val (climbUUID, angle) = ClimbInfoActivity.unpackIntentExtras(intent)
        ViewModelProvider(this,
            ClimbInfoViewModel.Factory(climbUUID = climbUUID, angle = angle))
            .get(ClimbInfoViewModel::class.java)
    }

    /**
     * Lazy because a Context is needed to resolve the color, and that is not available while
     * fields are initialized. It is read only inside ascent holder constructors, which run after
     * onCreate.
     */
    private val yellow: Int by lazy { ContextCompat.getColor(this, R.color.yellowStar) }

    /**
     * Created eagerly; this is safe because getItemCount and binding read the view model only when
     * RecyclerView asks for rows.
     */
    private val adapter = ClimbInfoAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reading viewModel.angle here is the first touch of the lazy viewModel, so intent
        // validation happens before the layout is set.
        this.setTitle(this.getString(R.string.Info) + " @ " + this.viewModel.angle + "°")
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.setContentView(R.layout.recycler_view)

        val recyclerView = this.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = this.adapter

        // The observer is registered before load so each state produced by loading triggers a
        // redraw.
        this.viewModel.state.observe(this, Observer { state ->
            this.onStateChanged(state)
        })

        this.viewModel.load()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.onHomeClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /* Navigation */

    private fun onHomeClicked() { this.finish() }

    /* State */

    private fun onStateChanged(state: ClimbInfoViewModel.State) {
        // A full refresh is needed because both the header and the row count depend on view model
        // fields that change together, not on per-item diffs. It also runs for FAILED, so any
        // partial data and the hidden spinner are still shown under the alert.
        this.adapter.notifyDataSetChanged()

        if (state == ClimbInfoViewModel.State.FAILED) {
            val alert = AlertDialog.Builder(this).create()
            alert.setTitle("Alert")
            alert.setMessage("Could not load climb info.")
            // The empty listener only dismisses the dialog; the activity stays open.
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
            alert.show()
        }
    }

    /* Table: Header */

    private inner class ClimbInfoHeaderHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val nameTextView: TextView = view.findViewById(R.id.name)
        private val setterTextView: TextView = view.findViewById(R.id.setter)
        private val angleTextView: TextView = view.findViewById(R.id.angle)
        private val firstAscentTextView: TextView = view.findViewById(R.id.first_ascent)
        private val ascentsTextView: TextView = view.findViewById(R.id.ascents)
        private val descriptionTextView: TextView = view.findViewById(R.id.description)
        private val difficultyChart: BarChart = view.findViewById(R.id.difficulty_chart)
        private val spinner: ProgressBar = view.findViewById(R.id.spinner)

        init {
            // Chart appearance is configured once per holder. bind only replaces its data.
            configDifficultyChart(this.difficultyChart, this@ClimbInfoActivity)
        }

        fun bind() {
            // Every branch below sets both text and visibility, because recycled holders would
            // otherwise keep the previous climb's values.
            val climb = this@ClimbInfoActivity.viewModel.climb
            if (climb != null) {
                this.nameTextView.visibility = View.VISIBLE
                headerFormatHelper(this@ClimbInfoActivity.getString(R.string.Name), climb.name, this.nameTextView)

                this.setterTextView.visibility = View.VISIBLE
                headerFormatHelper(this@ClimbInfoActivity.getString(R.string.Setter), climb.setterUsername, this.setterTextView)

                // If the climb has no set angle, the row is hidden rather than showing an empty
                // value.
                val setAtAngle = climb.angle
                if (setAtAngle != null) {
                    headerFormatHelper(this@ClimbInfoActivity.getString(R.string.SetAtAngle), setAtAngle.toString() + "°", this.angleTextView)
                    this.angleTextView.visibility = View.VISIBLE
                }
                else {
                    this.angleTextView.text = ""
                    this.angleTextView.visibility = View.GONE
                }

                // climbStat can be null separately from climb. In that case the first-ascent and
                // ascensionist rows are hidden while the name and setter stay visible.
                val climbStat = this@ClimbInfoActivity.viewModel.climbStat
                if (climbStat != null) {
                    this.firstAscentTextView.visibility = View.VISIBLE
                    // Example: username "alex" and faOn "2020-01-02" give a value of "alex,
                    // 2020-01-02".
                    headerFormatHelper(this@ClimbInfoActivity.getString(R.string.First_Ascent), climbStat.faUsername + ", " + climbStat.faOn, this.firstAscentTextView)
                    this.ascentsTextView.visibility = View.VISIBLE
                    headerFormatHelper(this@ClimbInfoActivity.getString(R.string.Ascensionists), climbStat.ascensionistCount.toString(), this.ascentsTextView)
                }
                else {
                    this.firstAscentTextView.visibility = View.GONE
                    this.firstAscentTextView.text = ""
                    this.ascentsTextView.visibility = View.GONE
                    this.ascentsTextView.text = ""
                }

                // A description of only whitespace counts as absent and hides the row.
                if (climb.description.isNotBlank()) {
                    this.descriptionTextView.visibility = View.VISIBLE
                    headerFormatHelper(this@ClimbInfoActivity.getString(R.string.Description), climb.description, this.descriptionTextView)
                }
                else {
                    this.descriptionTextView.visibility = View.GONE
                    this.descriptionTextView.text = ""
                }
            }
            else {
                this.nameTextView.visibility = View.GONE
                this.nameTextView.text = ""
                this.setterTextView.visibility = View.GONE
                this.setterTextView.text = ""
                this.firstAscentTextView.visibility = View.GONE
                this.firstAscentTextView.text = ""
                this.ascentsTextView.visibility = View.GONE
                this.ascentsTextView.text = ""
                this.descriptionTextView.visibility = View.GONE
                this.descriptionTextView.text = ""
            }

            val climbInfo = this@ClimbInfoActivity.viewModel.climbInfo
            // The chart needs climb.isRoute to choose route or boulder grade labels, so it appears
            // only once both climb and climbInfo are loaded.
            if (climb != null && climbInfo != null) {
                setDifficultyChartData(this.difficultyChart, difficultyBars = climbInfo.difficultyBars, useRouteGrade = climb.isRoute, context = this@ClimbInfoActivity)
                this.difficultyChart.visibility = View.VISIBLE
            }
            else {
                this.difficultyChart.visibility = View.GONE
            }

            // The spinner is tied to the state's current value, so it is visible only while the
            // state is LOADING.
            this.spinner.visibility =
                if (this@ClimbInfoActivity.viewModel.state.value == ClimbInfoViewModel.State.LOADING)
                    View.VISIBLE
                else
                    View.GONE
        }
    }

    /* Table: Ascent */

    private inner class ClimbInfoAscentHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val checkmarkImageView: ImageView =
            this.itemView.findViewById(R.id.checkmark)
        private val usernameTextView: TextView =
            this.itemView.findViewById(R.id.username)
        private val dateTextView: TextView =
            this.itemView.findViewById(R.id.date)
        private val difficultyTextView: TextView =
            this.itemView.findViewById(R.id.difficulty)
        private val benchmarkImageView: ImageView =
            this.itemView.findViewById(R.id.benchmark)
        private val firstStarImageView: ImageView =
            this.itemView.findViewById(R.id.first_star)
        private val secondStarImageView: ImageView =
            this.itemView.findViewById(R.id.second_star)
        private val thirdStarImageView: ImageView =
            this.itemView.findViewById(R.id.third_star)
        private val attemptTextView: TextView =
            this.itemView.findViewById(R.id.attempt)
        private val commentTextView: TextView =
            this.itemView.findViewById(R.id.comment)

        /**
         * Star tint is applied once per holder. bindAscent only swaps the drawables, so the tint
         * carries over when the holder is reused.
         */
        init {
            this.firstStarImageView.setColorFilter(this@ClimbInfoActivity.yellow)
            this.secondStarImageView.setColorFilter(this@ClimbInfoActivity.yellow)
            this.thirdStarImageView.setColorFilter(this@ClimbInfoActivity.yellow)
        }

        fun bindAscent(ascent: ClimbInfoAscent) {
            // A separate checkmark drawable marks ascents logged on the mirrored version of the
            // climb.
            this.checkmarkImageView.setImageResource(
                if (ascent.isMirror) R.drawable.ic_checkmark_mirror
                else R.drawable.ic_checkmark
            )

            this.usernameTextView.text = ascent.username
            this.dateTextView.text = ascent.climbedOn

            // An unknown difficulty yields an empty label rather than a placeholder.
            val diffGrade = AllServices.readDifficultyGrade(ascent.difficulty)
            val diffName = if (diffGrade != null) {
                // The climb is looked up through AllServices by UUID on every bind, not taken from
                // viewModel.climb. If that lookup returns null, the boulder name is used.
                val climb: Climb? = AllServices.readClimb(uuid = this@ClimbInfoActivity.viewModel.climbUUID)
                if (climb != null && climb.isRoute)
                    diffGrade.routeName
                else
                    diffGrade.boulderName
            }
            else {
                ""
            }
            this.difficultyTextView.text = diffName

            this.benchmarkImageView.visibility = if (ascent.isBenchmark) View.VISIBLE else View.GONE

            // Visibility is restored here because clearAscent hides the stars. Star n is filled
            // when quality is at least n. For example, quality 2 fills the first two stars and
            // leaves the third empty, and quality 0 shows three empty stars.
            this.firstStarImageView.visibility = View.VISIBLE
            this.firstStarImageView.setImageResource(
                    if (ascent.quality < 1) R.drawable.ic_star_empty
                    else R.drawable.ic_star_filled
                )
            this.secondStarImageView.visibility = View.VISIBLE
            this.secondStarImageView.setImageResource(
                    if (ascent.quality < 2) R.drawable.ic_star_empty
                    else R.drawable.ic_star_filled
                )
            this.thirdStarImageView.visibility = View.VISIBLE
            this.thirdStarImageView.setImageResource(
                    if (ascent.quality < 3) R.drawable.ic_star_empty
                    else R.drawable.ic_star_filled
                )

            // The attempt with id 1 is labelled as a flash whatever its stored name. An attempt
            // named "Unknown", or an attempt that is not found, shows no label.
            val attempt: Attempt? = AllServices.readAttempt(id = ascent.attemptId)
            val attName = if (attempt != null) {
                if (attempt.id == 1)
                    "Flash\u26A1"
                else
                    if (attempt.name == "Unknown")
                        ""
                    else
                        attempt.name
            }
            else {
                ""
            }
            this.attemptTextView.text = attName

            // Only the exact empty string hides the comment. A comment of only whitespace is still
            // shown.
            if (ascent.comment != "") {
                this.commentTextView.text = ascent.comment
                this.commentTextView.visibility = View.VISIBLE
            }
            else {
                this.clearComment()
            }
        }

        /**
         * Resets every field of the row for a position with no matching ascent. All three stars
         * are hidden, so bindAscent must make them visible again.
         */
        fun clearAscent() {
            this.checkmarkImageView.setImageResource(android.R.color.transparent)
            this.usernameTextView.text = ""
            this.dateTextView.text = ""
            this.difficultyTextView.text = ""
            this.benchmarkImageView.visibility = View.GONE
            this.firstStarImageView.visibility = View.GONE
            this.secondStarImageView.visibility = View.GONE
            this.thirdStarImageView.visibility = View.GONE
            this.attemptTextView.text = ""
            this.clearComment()
        }

        private fun clearComment() {
            this.commentTextView.text = ""
            this.commentTextView.visibility = View.GONE
        }
    }

    /* Table */

    private inner class ClimbInfoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // One header row followed by one row per ascent.
        override fun getItemCount(): Int {
            // With climbInfo not yet loaded, this returns 1, so the header with its spinner is
            // still shown. For example, 3 ascents give 4 rows.
            val ascents = this@ClimbInfoActivity.viewModel.climbInfo?.ascents?.size ?: 0
            return ascents + 1
        }

        /**
         * Only position 0 is the header. All other positions map to ascent rows.
         */
        override fun getItemViewType(position: Int): Int =
            when (position) {
                0 -> HOLDER_HEADER
                else -> HOLDER_ASCENT
            }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(viewGroup.context)
            return when (viewType) {
                // The two view types use different layouts. Any other type is treated as a
                // programming error and throws.
                HOLDER_HEADER ->
                    ClimbInfoHeaderHolder(layoutInflater.inflate(R.layout.climb_info_header, viewGroup, false))
                HOLDER_ASCENT ->
                    ClimbInfoAscentHolder(layoutInflater.inflate(R.layout.list_item_climb_info_ascent, viewGroup, false))
                else -> throw RuntimeException("ClimbInfoAdaptor: onCreateViewHolder: Unknown view type $viewType.")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ClimbInfoHeaderHolder -> holder.bind()
                is ClimbInfoAscentHolder -> {
                    // The header occupies position 0, so position p shows ascents[p - 1]. For
                    // example, position 3 shows the ascent at index 2.
                    val index = position - 1
                    val climbInfo = this@ClimbInfoActivity.viewModel.climbInfo
                    // A bounds check guards against binding after climbInfo has been replaced by a
                    // shorter list or cleared before the refresh arrives. Such rows are blanked
                    // instead of throwing.
                    if (climbInfo != null && index >= 0 && index < climbInfo.ascents.size) {
                        holder.bindAscent(climbInfo.ascents[index])
                    }
                    else {
                        holder.clearAscent()
                    }
                }
                else -> throw RuntimeException("ClimbInfoAdaptor: onBindViewHolder: Unknown type of holder.")
            }
        }
    }

    /* Companion */

    companion object {

        /**
         * Builds an explicit intent from a package name and this class's canonical name, with both
         * extras attached. unpackIntentExtras reads these same extras back, so the keys and types
         * here must stay in step with it.
         */
        fun startIntent(climbUUID: String, angle: Int): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.tensionboard2", ClimbInfoActivity::class.java.canonicalName.toString())
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            intent.putExtra(EXTRA_ANGLE, angle)
            return intent
        }

        private fun unpackIntentExtras(intent: Intent): Pair<String, Int> {
            // A String extra put with putExtra is Serializable, so it can be read back this way. A
            // missing extra, or one of another type, becomes null through the safe cast.
            val extraClimbUUID: String? = (intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String)
            if (extraClimbUUID == null) {
                throw NullPointerException("<ClimbInfoActivity> No climb UUID in intent extras.")
            }
            // The Int is stored boxed, which is Serializable. The same null handling applies, so
            // an intent built without startIntent's angle fails here.
            val extraAngle: Int? = (intent.getSerializableExtra(EXTRA_ANGLE) as? Int)
            if (extraAngle == null) {
                throw NullPointerException("<ClimbInfoActivity> No angle in intent extras.")
            }
            return Pair(extraClimbUUID, extraAngle)
        }
    }
}
