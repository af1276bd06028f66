package com.telratro.app

import androidx.compose.ui.graphics.Color
import com.telratro.app.show.Fixture

/**
 * A fixture's body swatch on the board: the RGB from [ShowViewModel.fixtureSwatch], with any
 * missing channel taken as 0.
 */
fun ShowViewModel.fixtureSwatchColor(): (Fixture) -> Color = { fixture ->
    val rgb = fixtureSwatch(fixture).first
    Color(
        red = rgb.getOrElse(0) { 0 },
        green = rgb.getOrElse(1) { 0 },
        blue = rgb.getOrElse(2) { 0 },
    )
}
