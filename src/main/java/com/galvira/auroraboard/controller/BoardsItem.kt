package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

/**
 * One page of BoardsFragment: its fragment, its tab title and the key under which the selected
 * tab is saved.
 */
internal class BoardsItem(val fragment: Fragment, val titleResourceID: Int, val key: String)

internal fun boardsItems(): List<BoardsItem> {
    // The walls page sits under the tabs, so it shows no toolbar of its own.
    val wallsFragment = WallsFragment()
    wallsFragment.showToolbar = false
    return listOf(
        BoardsItem(wallsFragment, R.string.Walls, "walls"),
        BoardsItem(GymsFragment(), R.string.Gyms, "gyms")
    )
}
