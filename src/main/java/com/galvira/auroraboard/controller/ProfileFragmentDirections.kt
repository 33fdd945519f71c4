/*
 * Builds the navigation directions for actions started from the profile screen, and the
 * companion's factory functions are the only way to get them because the outer constructor is
 * private. Actions that take no arguments use ActionOnlyNavDirections, whose argument bundle is
 * empty. Actions that take arguments are private data classes whose arguments getter builds a new
 * Bundle on each read. That bundle uses fixed string keys such as "userID" and "username", so the
 * destination must read the same keys.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Wall
import java.io.Serializable

class ProfileFragmentDirections private constructor() {
  private data class FollowsAction(
    val type: FollowsType,
    val userID: Int,
    val username: String,
    val isVerified: Boolean
  ) : NavDirections {
    override val actionId: Int get() = R.id.follows_action

    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle get() {
      val result = Bundle()
      // The check is made against the class, not the instance, and Parcelable is tried before
      // Serializable, so a type implementing both is stored as Parcelable. A type implementing
      // neither makes every read of arguments throw, not just one.
      if (Parcelable::class.java.isAssignableFrom(FollowsType::class.java)) {
        result.putParcelable("type", this.type as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(FollowsType::class.java)) {
        result.putSerializable("type", this.type as Serializable)
      } else {
        throw UnsupportedOperationException(FollowsType::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      result.putInt("userID", this.userID)
      result.putString("username", this.username)
      result.putBoolean("isVerified", this.isVerified)
      return result
    }
  }

  private data class ExhibitsAction(
    val wall: Wall
  ) : NavDirections {
    override val actionId: Int get() = R.id.exhibits_action

    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle get() {
      val result = Bundle()
      // Wall goes through the same check under the key "wall", so whichever branch applies holds
      // for every Wall passed in.
      if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
        result.putParcelable("wall", this.wall as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
        result.putSerializable("wall", this.wall as Serializable)
      } else {
        throw UnsupportedOperationException(Wall::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  private data class BetaLinksAction(
    val userID: Int,
    val username: String,
    val isVerified: Boolean,
    val instagramUsername: String?
  ) : NavDirections {
    override val actionId: Int get() = R.id.beta_links_action

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putInt("userID", this.userID)
      result.putString("username", this.username)
      result.putBoolean("isVerified", this.isVerified)
      // instagramUsername may be null; putString stores the key with a null value, so the receiver
      // must handle a present but null entry.
      result.putString("instagramUsername", this.instagramUsername)
      return result
    }
  }

  companion object {
    fun followsAction(
      type: FollowsType,
      userID: Int,
      username: String,
      isVerified: Boolean
    ): NavDirections = FollowsAction(type, userID, username, isVerified)

    /**
     * The logbook, circuit and wall-climbs actions carry no data, so their destinations get
     * nothing from this screen beyond the action id.
     */
    fun logbookAction(): NavDirections = ActionOnlyNavDirections(R.id.logbook_action)

    fun circuitAction(): NavDirections = ActionOnlyNavDirections(R.id.circuit_action)

    fun wallClimbsAction(): NavDirections = ActionOnlyNavDirections(R.id.wall_climbs_action)

    fun exhibitsAction(wall: Wall): NavDirections = ExhibitsAction(wall)

    fun betaLinksAction(
      userID: Int,
      username: String,
      isVerified: Boolean,
      instagramUsername: String?
    ): NavDirections = BetaLinksAction(userID, username, isVerified, instagramUsername)
  }
}
