/*
 * Builds the list of rows for a climb's angle screen from service reads keyed by the climb UUID,
 * once per view model instance. A factory is needed because the constructor takes the UUID.
 */
package com.galvira.auroraboard.controller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.service.AllServices

internal class ClimbAngleViewModel(val climbUUID: String): ViewModel() {

  class Factory(val climbUUID: String): ViewModelProvider.Factory {

    /**
     * Reflection requires a public constructor taking a single String, which in practice means
     * ClimbAngleViewModel itself.
     */
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return modelClass.getConstructor(String::class.java).newInstance(climbUUID) as T
    }

  }

  /**
   * Returns an empty list when there is no summary or no listed angles. Rows follow the
   * listed-angle order, and each angle is a draft row for a draft climb, otherwise established
   * when a stat exists for it, else a project row.
   */
  val items by lazy {
    val array = mutableListOf<CAItem>()

    val climbSummary = AllServices.readClimbSummary(climbUUID)

    if (climbSummary == null) {
      // Do nothing.
    } else {
      val activeListedAngles = AllServices.readListedAnglesForClimb(climbUUID)
      val climbStats = AllServices.readClimbStats(climbUUID)

      val climbStatsIndexed = mutableMapOf<Int, ClimbStat>()
      // Indexes stats by angle; if two stats share an angle, the later one wins.
      climbStats.forEach { climbStatsIndexed.put(it.angle, it) }

      if (activeListedAngles.count() > 0) {
        activeListedAngles.forEach { activeListedAngle ->
          val angle = activeListedAngle.toInt()

          if (climbSummary.isDraft)
            array.add(CAAngleDraft(climbSummary, angle))
          else {
            val climbStat = climbStatsIndexed.get(angle)
            if (climbStat == null)
              array.add(CAAngleProject(climbSummary, angle))
            else
              array.add(CAAngleEstablished(climbSummary, climbStat, angle))
          }
        }
      }
    }

    array
  }

}
