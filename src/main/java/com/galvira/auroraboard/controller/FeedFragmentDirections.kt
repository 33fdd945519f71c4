/*
 * Creates the navigation targets for the feed screen. Three actions carry no arguments and are
 * plain ActionOnlyNavDirections. The follows action puts its type, user id, username and verified
 * flag into a Bundle under the keys "type", "userID", "username" and "isVerified". The private
 * constructor means only the companion functions hand out these objects.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galvira.auroraboard.R

import java.io.Serializable

class FeedFragmentDirections private constructor() {
  private data class FollowsAction(
    val type: FollowsType,
    val userID: Int,
    val username: String,
    val isVerified: Boolean
  ) : NavDirections {
    /**
     * The follows destination is reached through the follows_action id.
     */
    override val actionId: Int get() = R.id.follows_action

    override val arguments: Bundle get() {
      val result = Bundle()
      // The type is stored as a Parcelable if FollowsType implements that interface, and as a
      // Serializable otherwise. An enum passes the Serializable check because java.lang.Enum
      // implements it. Any other type makes reading arguments throw.
      if (Parcelable::class.java.isAssignableFrom(FollowsType::class.java)) {
        result.putParcelable("type", this.type as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(FollowsType::class.java)) {
        result.putSerializable("type", this.type as Serializable)
      } else {
        throw UnsupportedOperationException(
            FollowsType::class.java.name + " must implement Parcelable or Serializable or must be an Enum."
        )
      }

      result.putInt("userID", this.userID)
      result.putString("username", this.username)
      result.putBoolean("isVerified", this.isVerified)
      return result
    }
  }

  companion object {
    fun feedUserAction(): NavDirections = ActionOnlyNavDirections(R.id.feed_user_action)

    fun feedClimbAction(): NavDirections = ActionOnlyNavDirections(R.id.feed_climb_action)

    fun feedCircuitAction(): NavDirections = ActionOnlyNavDirections(R.id.feed_circuit_action)

    fun followsAction(
      type: FollowsType,
      userID: Int,
      username: String,
      isVerified: Boolean
    ): NavDirections = FollowsAction(type, userID, username, isVerified)
  }
}
