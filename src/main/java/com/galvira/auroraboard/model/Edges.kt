/*
 * Four integer bounds, taken by the constructor in the order left, right, bottom, top.
 */
package com.galvira.auroraboard.model

class Edges(val left: Int, val right: Int, val bottom: Int, val top: Int)
