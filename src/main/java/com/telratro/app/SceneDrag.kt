package com.telratro.app

import androidx.compose.ui.geometry.Offset

/**
 * An in-progress scene arrange drag: the scene being dragged, the pointer's position at grab
 * within the tile, and the grid slot it hovers.
 */
internal data class SceneDrag(val id: String, val local: Offset, val column: Int, val index: Int)
