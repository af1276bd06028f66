package com.telratro.app.show

/** Uma cor do sistema: rótulo + a forma no painel + os valores que ela manda aos canais. */
data class ColorSwatch(
    val name: String,
    val mark: ColorMark,
    val red: Int,
    val green: Int,
    val blue: Int,
    val white: Int = 0,
    val amber: Int = 0,
    val blackout: Boolean = false,
    val open: Boolean = false
)
