/*
 * Provides the navigation action from the logbook master screen to the detail screen, carrying
 * userID in the action's argument bundle.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

/**
 * The private constructor means this class is never instantiated; callers use only the companion
 * factory.
 */
class LogbookMasterFragmentDirections private constructor() {
  private data class LogbookDetailAction(
    val userID: Int
  ) : NavDirections {
    override val actionId: Int = R.id.logbook_detail_action

    /**
     * A new Bundle is built on each access, so changes made to one returned bundle do not affect
     * later ones.
     */
    override val arguments: Bundle
      @Suppress("CAST_NEVER_SUCCEEDS")
      get() {
        val result = Bundle()
        result.putInt("userID", this.userID)
        return result
      }
  }

  companion object {
    fun logbookDetailAction(userID: Int): NavDirections = LogbookDetailAction(userID)
  }
}
