package com.telratro.app

import androidx.compose.ui.graphics.Color
import com.telratro.app.show.Fixture

/**
 * A structure's body swatch on the plano: the RGB from [ShowViewModel.structureSwatch], with any
 * missing channel taken as 0.
 */
fun ShowViewModel.structureSwatchColor(): (Fixture) -> Color = { fixture ->
    val rgb = structureSwatch(fixture)
    Color(
        red = rgb.getOrElse(0) { 0 },
        green = rgb.getOrElse(1) { 0 },
        blue = rgb.getOrElse(2) { 0 },
    )
}
