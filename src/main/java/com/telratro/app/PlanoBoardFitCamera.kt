/*
 * Fits every fixture into the parent area by passing the fixtures' x and y positions to
 * fitMapCamera, then writes the resulting zoom and pan into the shared board camera state.
 */
package com.telratro.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.telratro.app.show.Fixture

/** Zoom/pan the board so all given fixtures are visible, using [fitMapCamera]. */
internal fun planoBoardFitCamera(
    fixtures: List<Fixture>,
    parentWidth: Float,
    parentHeight: Float,
    fixturePx: Float,
    plot: MapPlot,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
) {
    // Fixture x and y are passed as two separate lists built in the same order, so each index
    // stays paired.
    val (fitZoom, fitPan) = fitMapCamera(
        fixtures.map { it.x },
        fixtures.map { it.y },
        parentWidth,
        parentHeight,
        fixturePx,
        plot = plot
    )
    // The zoom is not clamped here to the 0.08–6 range that pinch gestures enforce.
    zoom.floatValue = fitZoom.toFloat()
    pan.value = fitPan
}
