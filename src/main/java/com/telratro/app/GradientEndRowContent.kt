/*
 * Renders one 64 dp colour circle per swatch and stores the tapped swatch in the shared end-colour
 * state, which this row both reads and writes.
 */
package com.telratro.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.telratro.app.show.ColorSwatch

/** End-colour picker row inside the gradient dialog (see [GradientStartRowContent]). */
internal class GradientEndRowContent(
    private val colors: List<ColorSwatch>,
    private val end: MutableState<ColorSwatch>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Selection compares names rather than swatch objects, so any swatch sharing the stored
        // name is shown as selected.
        colors.forEach { swatch ->
            ColorFace(swatch = swatch, selected = end.value.name == swatch.name, onClick = { end.value = swatch }, size = 64.dp)
        }
    }
}
