package com.telratro.app.show

/* ---------- Gobos ---------- */

/** Um gobo: o nome, a figura e o valor DMX. */
data class GoboSwatch(val name: String, val mark: GoboMark, val dmx: Int)
