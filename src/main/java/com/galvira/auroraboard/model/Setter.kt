/*
 * Pairs a username with an integer count of climbs as immutable values.
 */
package com.galvira.auroraboard.model

class Setter (val username: String, val countOfClimbs: Int)
