/*
 * Provides navigation from this screen to the circuit detail destination: circuitDetailAction
 * pairs R.id.circuit_detail_action with the given uuid.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class CircuitFragmentDirections private constructor() {
  private data class CircuitDetailAction(
    val uuid: String
  ) : NavDirections {
    override val actionId: Int = R.id.circuit_detail_action

    /**
     * A new Bundle holding "uuid" is built on each read of arguments.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("uuid", this.uuid)
        return result
      }
  }

  companion object {
    fun circuitDetailAction(uuid: String): NavDirections = CircuitDetailAction(uuid)
  }
}
