/*
 * Binds one climb summary to a row of the climb list. bindClimbSummary reads the climb's stats at
 * the requested angle and rebuilds the gutter icons and the setter/FA text. It then picks one of
 * three layouts: stats at this angle, a project showing the stats of the closest other angle, or a
 * climb with no stats at all, shown as a draft or a plain project. Finally it adds circuit chips
 * and the click listener. Rows are recycled, so each branch sets the visibility of every view it
 * uses.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.WhichAscents
import com.galvira.auroraboard.service.AllServices

class ClimbViewHolder(view: View): RecyclerView.ViewHolder(view) {

    /**
     * The gutter is emptied on every bind, and the icon views are added back one by one. The order
     * of the addView calls sets the order the icons appear in.
     */
    private val gutter = view.findViewById<ViewGroup>(R.id.gutter)
    private val checkmark = view.findViewById<ImageView>(R.id.checkmark)
    private val liked = view.findViewById<ImageView>(R.id.liked)
    private val blocked = view.findViewById<ImageView>(R.id.blocked)
    private val instagram = view.findViewById<ImageView>(R.id.instagram)

    private val name = view.findViewById<TextView>(R.id.name)
    private val history = view.findViewById<TextView>(R.id.extra_info)

    // unified layout for climbs in this angle and climbs climbed or projected in different angles
    private val difficulty = view.findViewById<TextView>(R.id.difficulty)
    private val benchmark = view.findViewById<ImageView>(R.id.benchmark)
    private val stars = view.findViewById<ViewGroup>(R.id.stars)
    private val firstStar = view.findViewById<ImageView>(R.id.first_star)
    private val secondStar = view.findViewById<ImageView>(R.id.second_star)
    private val thirdStar = view.findViewById<ImageView>(R.id.third_star)

    // for climbs projected in different angles
    private val angleProjectWrapper = view.findViewById<ViewGroup>(R.id.angle_project_wrapper)
    private val angleProjectDifficulty = view.findViewById<TextView>(R.id.angle_project_difficulty)
    private val angleProjectBenchmark = view.findViewById<ImageView>(R.id.angle_project_benchmark)
    private val angleProjectFirstStar = view.findViewById<ImageView>(R.id.angle_project_first_star)
    private val angleProjectSecondStar =
            view.findViewById<ImageView>(R.id.angle_project_second_star)
    private val angleProjectThirdStar = view.findViewById<ImageView>(R.id.angle_project_third_star)
    private val angleProjectAngle = view.findViewById<TextView>(R.id.angle_project_angle)

    // for drafts
    private val draft = view.findViewById<TextView>(R.id.draft)

    private var climbUUID: String? = null
    private var labelList: ViewGroup = view.findViewById<ViewGroup>(R.id.circuit_list)

    fun bindClimbSummary(
        context: Context,
        climbSummary: ClimbSummary,
        angle: Int,
        displayAngleWithDifficultyGrade: Boolean,
        grey: Int,
        yellow: Int,
        onClimbClickedListener: OnClimbClickedListener?,
    ) {
        val climbUUIDLocal = climbSummary.uuid
        climbUUID = climbUUIDLocal
        val climbStat = AllServices.readClimbStat(climbUUIDLocal, angle)

        // Clearing the gutter first stops a recycled row from keeping icons from the climb it
        // showed before.
        gutter.removeAllViews()
        if (climbStat != null) {
            // The checkmark appears only if some ascent is recorded for this climb at this stat's
            // angle.
            if (AllServices.readWhichAscents(climbStat.climbUUID, climbStat.angle) != WhichAscents.NONE) {
                gutter.addView(checkmark)
                displayCheckmark(climbStat, checkmark)
            }
        }

        // A "~flag" tag shows the liked icon and a "~block" tag shows the blocked icon.
        if (AllServices.readEntityHasTagWithName(climbUUIDLocal, "~flag")) {
            gutter.addView(liked)
        }

        if (AllServices.readEntityHasTagWithName(climbUUIDLocal, "~block")) {
            gutter.addView(blocked)
        }

        val links = AllServices.readBetaLinks(climbUUIDLocal)
        // Any beta link at all shows the instagram icon.
        if (links.size > 0) {
            gutter.addView(instagram)
        }

        name.text = climbSummary.name

        val setter = climbSummary.setterUsername
        val fa = climbStat?.faUsername
        val num = climbStat?.ascensionistCount
        // Setter "a" with FA "a" gives "Set & FA: a". Setter "a" with FA "b" gives "Set: a, FA:
        // b". With no stat, fa is null and the text is just "Set: a".
        var historyText = if (setter == fa) {
            "Set & FA: ${setter}"
        } else {
            if (fa != null) {
                "Set: ${setter}, FA: ${fa}"
            } else {
                "Set: ${setter}"
            }
        }

        if (num != null) {
            // num is null when there is no stat, so no count line is added. A count of 1 uses the
            // singular word.
            historyText += "\n${num} ${if(num == 1) "ascensionist" else "ascensionists"}"
        }

        history.text = historyText

        // Stats exist at this angle, so grade, benchmark and stars appear in the main area and the
        // project and draft views are hidden.
        if (climbStat != null) {
            difficulty.visibility = View.VISIBLE
            benchmark.visibility =
                if (AllServices.displayBenchmarks(context) &&
                    climbStat.benchmarkDifficulty != null) View.VISIBLE else View.GONE
            stars.visibility = View.VISIBLE
            angleProjectWrapper.visibility = View.GONE
            draft.visibility = View.GONE
            displayDifficulty(climbSummary.type, climbStat, displayAngleWithDifficultyGrade, difficulty)
            displayQuality(climbStat, firstStar, secondStar, thirdStar, yellow)
        } else {
            // With no stats at this angle, the stats of the closest angle are tried instead.
            val closestClimbStat = AllServices.readClosestClimbStat(climbUUIDLocal, angle)
            if (closestClimbStat != null) {
                difficulty.visibility = View.VISIBLE
                benchmark.visibility = View.GONE
                stars.visibility = View.GONE
                angleProjectWrapper.visibility = View.VISIBLE
                draft.visibility = View.GONE

                // The main slot says "Project", while the closest angle's grade, benchmark, grey
                // stars and angle go into the secondary wrapper. Grey here, against yellow for
                // stats at this angle, marks the values as coming from another angle.
                difficulty.text = "Project"
                displayDifficulty(
                    climbSummary.type,
                    closestClimbStat,
                    displayAngleWithDifficultyGrade,
                    angleProjectDifficulty
                )
                angleProjectBenchmark.visibility =
                    if (AllServices.displayBenchmarks(context) &&
                        closestClimbStat.benchmarkDifficulty != null
                    ) View.VISIBLE else View.GONE
                displayQuality(
                    closestClimbStat,
                    angleProjectFirstStar,
                    angleProjectSecondStar,
                    angleProjectThirdStar,
                    grey
                )
                displayAngle(closestClimbStat, angleProjectAngle)
            } else {
                difficulty.visibility = View.VISIBLE
                benchmark.visibility = View.GONE
                stars.visibility = View.GONE
                angleProjectWrapper.visibility = View.GONE

                // With no stats at any angle, a draft shows only the draft label. Any other climb
                // shows "Project" with no grade.
                if (climbSummary.isDraft) {
                    difficulty.visibility = View.GONE
                    draft.visibility = View.VISIBLE
                } else {
                    draft.visibility = View.GONE
                    difficulty.text = "Project"
                }
            }
        }

        // set up circuit labels
        val circuitDetails = AllServices.readCircuitDetails(climbUUIDLocal)
        // Fills labelList with chips for the circuits that contain this climb.
        populateCircuitChips(labelList, circuitDetails)

        // set the listener for this item
        if (onClimbClickedListener != null) {
            // The listener captures the local UUID, so a click reports the climb of this bind and
            // not whatever the field holds later.
            itemView.setOnClickListener {
                onClimbClickedListener.onClimbClicked(climbUUIDLocal)
            }
        } else {
            // Clearing the listener keeps a recycled row from opening the previous climb.
            itemView.setOnClickListener(null)
        }
    }
}
