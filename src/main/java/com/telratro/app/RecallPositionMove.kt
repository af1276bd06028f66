package com.telratro.app

import com.telratro.app.show.Fixture
import com.telratro.app.show.FixtureType

/** Um movimento da animação de posição na recuperação: de onde até onde pan/tilt. */
data class RecallPositionMove(
    val fixture: Fixture,
    val type: FixtureType,
    val fromPan: Int?,
    val fromTilt: Int?,
    val toPan: Int?,
    val toTilt: Int?,
)
