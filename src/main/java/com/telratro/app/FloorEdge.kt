package com.telratro.app

/** Flags for the four edges of the floor. */
internal data class FloorEdge(
    val minX: Boolean,
    val maxX: Boolean,
    val minY: Boolean,
    val maxY: Boolean,
)
