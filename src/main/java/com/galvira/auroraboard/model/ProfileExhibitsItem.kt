/*
 * Wraps a wall so it can appear among profile items.
 */
package com.galvira.auroraboard.model

class ProfileExhibitsItem(val wall: Wall) : ProfileItem
