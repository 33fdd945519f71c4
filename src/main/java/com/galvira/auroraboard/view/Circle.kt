package com.galvira.auroraboard.view

/*
    Holds the information needed to paint a circle on the screen,
    plus the name of the role it belongs to.
*/

class Circle (
    val x: Float // center x coord
    , val y: Float // center y coord
    , val radius: Float // radius of circle
    , val strokeWidth: Float // how many pixels thick the circle itself is
    , val roleName: String // name of the underlying role object
    , val color: Int // color of the circle
    , val labelText: String? // optional label text
)
