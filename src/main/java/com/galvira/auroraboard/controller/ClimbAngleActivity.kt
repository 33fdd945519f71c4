/*
 * Shows one row per listed board angle of a climb and, when opened as adjustable, hands the tapped
 * angle back to the caller as a result. The climb UUID and the adjustable flag come from intent
 * extras. The view model, built lazily with that UUID, supplies the items list. The adapter maps
 * each item's concrete type to a view type, inflates the matching layout and binds it through one
 * of three inner view holders. Each holder keeps its bound angle and passes clicks to
 * onAngleClicked, which ends the activity with that angle only when the adjustable flag is set.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.service.AllServices

class ClimbAngleActivity: AppCompatActivity() {

  companion object {

    /**
     * Builds the launch intent carrying the two extras that onCreate, the view model factory and
     * onAngleClicked later read back; the angle result set on a tap only reaches a caller that
     * started this intent for a result.
     */
    fun startIntent(climbUUID: String, isAdjustable: Boolean): Intent {
      val intent = Intent()
      intent.setClassName("com.galvira.tensionboard2", ClimbAngleActivity::class.java.canonicalName.toString())
      intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
      intent.putExtra(EXTRA_IS_ADJUSTABLE, isAdjustable)

      return intent
    }

    private fun climbUUID(intent: Intent): String {
      // Accepts the extra only if it comes back as a String; a missing extra, or one of another
      // type, throws, so the screen cannot open without a UUID.
      return when (val extra = intent.getSerializableExtra(EXTRA_CLIMB_UUID)) {
        is String -> extra
        else -> throw NullPointerException("<ClimbAngleActivity> No climb UUID in intent extras.")
      }
    }

    private fun isAdjustable(intent: Intent): Boolean {
      // Same shape as climbUUID: a Boolean is required, and a missing extra throws rather than
      // defaulting to false.
      return when (val extra = intent.getSerializableExtra(EXTRA_IS_ADJUSTABLE)) {
        is Boolean -> extra
        else -> throw NullPointerException("<ClimbAngleActivity> No is adjustable in intent extras.")
      }
    }

  }

  /**
   * Lazy because the intent is not available while the activity is being constructed; the
   * adapter's first item-count or item-type call is what creates the view model.
   */
  private val viewModel by lazy {
    ViewModelProvider(this, ClimbAngleViewModel.Factory(climbUUID(this.intent))).get(ClimbAngleViewModel::class.java)
  }
  /**
   * Lazy because the activity's resources cannot be resolved during construction.
   */
  private val yellow by lazy { ContextCompat.getColor(this, R.color.yellowStar) }
  /**
   * Keeps no data of its own and reads viewModel.items on every call, so it never drifts from the
   * view model's list.
   */
  private val adapter = ClimbAngleAdapter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The flag picks the title: choosing an angle versus only viewing per-angle information.
    if (Companion.isAdjustable(intent))
      setTitle(R.string.activity_climb_angle)
    else
      setTitle(R.string.activity_angle_info)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // The recycler_view layout must contain a RecyclerView with the id recycler_view, or the next
    // lines fail.
    setContentView(R.layout.recycler_view)
    val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = this.adapter
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // The up arrow only finishes without setting a result, so a caller waiting for a result
      // receives RESULT_CANCELED.
      android.R.id.home -> {
        this.onHomeClicked()
        true
      }
      else -> {
        super.onOptionsItemSelected(item)
      }
    }
  }

  private fun onHomeClicked() {
    this.finish()
  }

  /**
   * In read-only mode taps are ignored; in adjustable mode tapping the 40 row returns extra
   * "value" = "40" with RESULT_OK.
   */
  private fun onAngleClicked(angle: Int) {
    if (!Companion.isAdjustable(intent))
      return

    val intent = Intent()
    intent.putExtra("value", angle.toString())
    this.setResult(Activity.RESULT_OK, intent)
    this.finish()
  }

  /**
   * Row for an angle that has recorded stats, showing first ascent, send count, difficulty,
   * benchmark icon and star quality.
   */
  private inner class CAAngleEstablishedViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

    private val name: TextView = view.findViewById(R.id.name)
    private val firstAscent: TextView = view.findViewById(R.id.first_ascent)
    private val ascentCount: TextView = view.findViewById(R.id.ascent_count)
    private val difficulty: TextView = view.findViewById(R.id.difficulty)
    private val benchmark: ImageView = view.findViewById(R.id.benchmark)
    private val firstStar: ImageView = view.findViewById(R.id.first_star)
    private val secondStar: ImageView = view.findViewById(R.id.second_star)
    private val thirdStar: ImageView = view.findViewById(R.id.third_star)

    /**
     * Null until bind runs, so a click before any bind does nothing.
     */
    private var angle: Int? = null

    init {
      itemView.setOnClickListener(this)
    }

    fun bind(climbSummary: ClimbSummary, climbStat: ClimbStat, angle: Int) {
      this.angle = angle
      this.name.text = formatAngle(this@ClimbAngleActivity, angle, climbSummary)

      this.firstAscent.text = "FA: ${climbStat.faUsername}, ${climbStat.faOn}"
      val ascensionistCount = climbStat.ascensionistCount
      // For example, a count of 1 gives "1 person has sent at this angle.", while 0 or 3 give
      // "people have".
      this.ascentCount.text = "$ascensionistCount ${if (ascensionistCount != 1) "people have" else "person has"} sent at this angle."

      displayDifficulty(
        climbType = climbSummary.type,
        climbStat = climbStat,
        displayAngle = false,
        difficulty = this.difficulty
      )

      // The benchmark icon shows only when benchmarks are enabled in the app settings and this
      // angle's stat carries a benchmark difficulty; otherwise it is removed from the layout.
      this.benchmark.visibility = if (AllServices.displayBenchmarks(this@ClimbAngleActivity) && climbStat.benchmarkDifficulty != null) View.VISIBLE else View.GONE

      displayQuality(
        climbStat = climbStat,
        firstStar = this.firstStar,
        secondStar = this.secondStar,
        thirdStar = this.thirdStar,
        color = this@ClimbAngleActivity.yellow
      )
    }

    override fun onClick(v: View?) {
      this.angle?.let { this@ClimbAngleActivity.onAngleClicked(it) }
    }

  }

  /**
   * Row for a listed angle of a published climb that has no stats yet, so only the angle label is
   * shown.
   */
  private inner class CAAngleProjectViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

    private val label: TextView = this.itemView.findViewById(R.id.name)

    private var angle: Int? = null

    init {
      this.itemView.setOnClickListener(this)
    }

    fun bind(climbSummary: ClimbSummary, angle: Int) {
      this.angle = angle
      this.label.text = formatAngle(this@ClimbAngleActivity, angle, climbSummary)
    }

    override fun onClick(v: View?) {
      this.angle?.let { this@ClimbAngleActivity.onAngleClicked(it) }
    }

  }

  /**
   * Row used for every listed angle when the climb is a draft; it shows only the angle label.
   */
  private inner class CAAngleDraftViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

    private val label: TextView = this.itemView.findViewById(R.id.name)

    private var angle: Int? = null

    init {
      this.itemView.setOnClickListener(this)
    }

    fun bind(climbSummary: ClimbSummary, angle: Int) {
      this.angle = angle
      this.label.text = formatAngle(this@ClimbAngleActivity, angle, climbSummary)
    }

    override fun onClick(v: View?) {
      this.angle?.let { this@ClimbAngleActivity.onAngleClicked(it) }
    }

  }

  private inner class ClimbAngleAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
      return viewModel.items.count()
    }

    /**
     * The returned constants are the contract with onCreateViewHolder; adding an item type needs a
     * branch in both methods and in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
      val item = viewModel.items[position]
      return when {
        item is CAAngleEstablished -> HOLDER_ANGLE_ESTABLISHED
        item is CAAngleProject -> HOLDER_ANGLE_PROJECT
        item is CAAngleDraft -> HOLDER_ANGLE_DRAFT
        else -> throw RuntimeException("ClimbAngleAdaptor: getItemViewType: Unknown item type for position $position.")
      }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val layoutInflater = LayoutInflater.from(viewGroup.context)
      return when (viewType) {
        HOLDER_ANGLE_ESTABLISHED -> {
          val itemView = layoutInflater.inflate(R.layout.list_climb_stats_angle_established, viewGroup, false)
          CAAngleEstablishedViewHolder(itemView)
        }
        HOLDER_ANGLE_PROJECT -> {
          val itemView = layoutInflater.inflate(R.layout.list_climb_stats_angle_project, viewGroup, false)
          CAAngleProjectViewHolder(itemView)
        }
        HOLDER_ANGLE_DRAFT -> {
          val itemView = layoutInflater.inflate(R.layout.list_climb_stats_angle_draft, viewGroup, false)
          CAAngleDraftViewHolder(itemView)
        }
        else -> throw RuntimeException("ClimbAngleAdaptor: onCreateViewHolder: Unknown view type $viewType.")
      }
    }

    /**
     * The holder type decides the branch, and the safe cast skips binding when the item at this
     * position is not the matching type instead of throwing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val item = viewModel.items[position]
      when {
        holder is CAAngleEstablishedViewHolder -> {
          val establishedItem = item as? CAAngleEstablished
          if (establishedItem != null)
            holder.bind(establishedItem.climbSummary, establishedItem.climbStat, establishedItem.angle)
        }
        holder is CAAngleProjectViewHolder -> {
          val projectItem = item as? CAAngleProject
          if (projectItem != null)
            holder.bind(projectItem.climbSummary, projectItem.angle)
        }
        holder is CAAngleDraftViewHolder -> {
          val draftItem = item as? CAAngleDraft
          if (draftItem != null)
            holder.bind(draftItem.climbSummary, draftItem.angle)
        }
        else -> throw RuntimeException("ClimbAngleAdaptor: onBindViewHolder: Unknown type of holder.")
      }
    }

  }

}
