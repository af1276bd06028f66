package com.telratro.app.show

/** Valores de pan e tilt; null quando ausentes. */
data class FixtureAim(val pan: Int?, val tilt: Int?)
