package com.telratro.app

import androidx.compose.ui.graphics.Color

import com.telratro.app.show.Fixture

/** Swatch color for a fixture; missing RGB components default to 0. */
internal class FixtureColorMapper(private val model: ShowViewModel) : (Fixture) -> Color {
    override fun invoke(fixture: Fixture): Color {
        val rgb = model.fixtureSwatch(fixture).first
        // Components are read as 0–255 ints with full alpha, so an empty swatch gives opaque
        // black.
        return Color(
            if (rgb.size > 0) rgb[0] else 0,
            if (1 < rgb.size) rgb[1] else 0,
            if (2 < rgb.size) rgb[2] else 0
        )
    }
}
