/*
 * Pairs an interval value with the name shown for it.
 */
package com.galvira.auroraboard.controller

class IntervalOption(val interval: Int, val name: String)
