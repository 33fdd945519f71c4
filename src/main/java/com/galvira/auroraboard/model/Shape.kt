/*
 * A shape's id and name.
 */
package com.galvira.auroraboard.model

class Shape(val id: Int, val name: String)
