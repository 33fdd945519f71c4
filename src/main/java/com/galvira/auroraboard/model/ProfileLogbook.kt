/*
 * A Serializable profile item that holds the logbook count.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ProfileLogbook(val count: Int) : ProfileItem, Serializable
