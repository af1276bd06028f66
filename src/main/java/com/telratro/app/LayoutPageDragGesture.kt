/*
 * Installs the flat map's background drag handling on a pointer input scope. The extension
 * function repeats awaitEachGesture for every gesture, and each run executes the lambda built by
 * layoutPageGesture, which forwards every argument unchanged to selectionDrag. The band and pan
 * states are MutableState objects owned by the caller, so any writes selectionDrag makes to them
 * reach the caller's composition.
 */
package com.telratro.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope

import com.telratro.app.show.Fixture

/**
 * Never returns on its own, because awaitEachGesture loops until the pointer input coroutine is
 * cancelled. Between gestures it waits for all pointers to lift.
 */
internal suspend fun PointerInputScope.layoutPageDragGesture(
    slop: Float,
    model: ShowViewModel,
    fixtures: List<Fixture>,
    band: MutableState<Rect?>,
    scale: State<Float>,
    pan: MutableState<Offset>,
    plot: MapPlot,
    fixturePx: Float,
    parentWidth: Float,
    parentHeight: Float
) = awaitEachGesture(
    layoutPageGesture(
        slop = slop,
        model = model,
        fixtures = fixtures,
        band = band,
        scale = scale,
        pan = pan,
        plot = plot,
        fixturePx = fixturePx,
        parentWidth = parentWidth,
        parentHeight = parentHeight
    )
)

/** One gesture of the flat map: the rubber-band selection of [selectionDrag]. */
internal fun layoutPageGesture(
    slop: Float,
    model: ShowViewModel,
    fixtures: List<Fixture>,
    band: MutableState<Rect?>,
    scale: State<Float>,
    pan: MutableState<Offset>,
    plot: MapPlot,
    fixturePx: Float,
    parentWidth: Float,
    parentHeight: Float
): suspend AwaitPointerEventScope.() -> Unit = {
    selectionDrag(slop, model, fixtures, band, scale, pan, plot, fixturePx, parentWidth, parentHeight)
}
