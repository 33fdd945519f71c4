/*
 * A Serializable profile item that holds the beta links count.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ProfileBetaLinks(val count: Int) : ProfileItem, Serializable
