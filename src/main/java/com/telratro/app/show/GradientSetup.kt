package com.telratro.app.show

/** Os parâmetros do degradê. */
data class GradientSetup(
    val start: ColorSwatch,
    val end: ColorSwatch,
    val direction: GradientDirection,
    val type: GradientType,
)
