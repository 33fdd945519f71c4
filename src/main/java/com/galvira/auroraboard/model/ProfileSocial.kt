/*
 * Serializable follow counts; unlike ProfileLogbook, it is not a ProfileItem.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ProfileSocial(val followeesAccepted: Int, val followersAccepted: Int, val followersPending: Int) : Serializable
