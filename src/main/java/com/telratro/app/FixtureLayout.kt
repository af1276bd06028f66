package com.telratro.app

/**
 * How a fixture is placed: its [lift], [yaw] and [tilt], whether it sits on the [floor],
 * and its [x]/[y] position.
 */
data class FixtureLayout(
    val lift: Float,
    val yaw: Float,
    val tilt: Float,
    val floor: Boolean,
    val x: Float,
    val y: Float,
)
