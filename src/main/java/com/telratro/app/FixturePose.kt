package com.telratro.app

/**
 * A fixture's [lift], [yaw] and [tilt] together with its [x]/[y] position, gathered so it
 * travels as one value.
 */
data class FixturePose(
    val lift: Float,
    val yaw: Float,
    val tilt: Float,
    val x: Float,
    val y: Float,
)
