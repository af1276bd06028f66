package com.telratro.app.show

/**
 * Uma posição salva.
 * aims: mira por fixture.
 * pan/tilt: pan/tilt crus da posição, opcionais.
 */
data class SavedPosition(
    val aims: Map<String, FixtureAim> = emptyMap(),
    val pan: Int? = null,
    val tilt: Int? = null,
    val name: String = ""
)
