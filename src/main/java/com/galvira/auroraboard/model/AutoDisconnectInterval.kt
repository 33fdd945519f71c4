/*
 * Pairs an optional interval value with its display name.
 */
package com.galvira.auroraboard.model

class AutoDisconnectInterval(val interval: Int?, val name: String)
