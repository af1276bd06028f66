/*
 * Mirrors the end-colour row for the start colour: each swatch becomes a 64 dp circle, and tapping
 * one writes it into the shared start state, which recomposes the row.
 */
package com.telratro.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.telratro.app.show.ColorSwatch

/**
 * Start-colour picker row inside the gradient dialog — one [ColorFace] circle per swatch,
 * highlighted when chosen.
 */
internal class GradientStartRowContent(
    private val colors: List<ColorSwatch>,
    private val start: MutableState<ColorSwatch>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Matching is by name, so the highlight holds even when the state holds a different object
        // with the same name.
        colors.forEach { swatch ->
            ColorFace(swatch = swatch, selected = start.value.name == swatch.name, onClick = { start.value = swatch }, size = 64.dp)
        }
    }
}
