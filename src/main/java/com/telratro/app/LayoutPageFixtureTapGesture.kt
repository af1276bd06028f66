package com.telratro.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

import com.telratro.app.show.Fixture

/**
 * Per-fixture counterpart of the page drag gesture: the block from fixtureTapGesture runs once per
 * gesture, and awaitEachGesture begins the next only after all pointers lift.
 */
internal suspend fun PointerInputScope.layoutPageFixtureTapGesture(
    fixture: Fixture,
    slop: Float,
    model: ShowViewModel,
    parentWidth: Float,
    parentHeight: Float,
    plot: MapPlot,
    scale: State<Float>,
    place: State<Offset>,
    pan: MutableState<Offset>,
    panLevel: MutableIntState,
    tiltLevel: MutableIntState
) = awaitEachGesture(
    fixtureTapGesture(
        fixture = fixture,
        slop = slop,
        model = model,
        parentWidth = parentWidth,
        parentHeight = parentHeight,
        plot = plot,
        scale = scale,
        place = place,
        pan = pan,
        panLevel = panLevel,
        tiltLevel = tiltLevel
    )
)

/**
 * One gesture on a fixture tile of the flat map. A tap chooses the fixture and loads its pan/tilt
 * into [panLevel]/[tiltLevel]; a drag past [slop] moves it (with the rest of the selection when it
 * is selected), panning the map when the tile leaves the board. A second finger cancels both.
 */
internal fun fixtureTapGesture(
    fixture: Fixture,
    slop: Float,
    model: ShowViewModel,
    parentWidth: Float,
    parentHeight: Float,
    plot: MapPlot,
    scale: State<Float>,
    place: State<Offset>,
    pan: MutableState<Offset>,
    panLevel: MutableIntState,
    tiltLevel: MutableIntState
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown()
    val ids = if (fixture.id in model.selected.value) model.selected.value else setOf(fixture.id)
    var travel = Offset.Zero
    var dragging = false
    var multiTouch = false
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } >= 2) multiTouch = true
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        if (multiTouch || (change.isConsumed && !dragging)) { multiTouch = true; continue }
        travel += change.positionChange()
        if (!dragging && travel.getDistance() <= slop) continue
        // The first step carries the whole travel, so the slop is not lost.
        val step = if (dragging) change.positionChange() else travel
        dragging = true
        change.consume()
        model.moveFixtures(ids, step.x / (plot.width * scale.value), step.y / (plot.height * scale.value), persist = false)
        val at = place.value
        pan.value += Offset(
            (-at.x).coerceAtLeast(0f) - (at.x - parentWidth).coerceAtLeast(0f),
            (-at.y).coerceAtLeast(0f) - (at.y - parentHeight).coerceAtLeast(0f),
        )
    }
    if (dragging) {
        // The drag only changed the show in memory; one save at the end.
        model.moveFixtures(ids, 0f, 0f, persist = true)
    } else if (!multiTouch) {
        model.chooseFixture(fixture.id, homeIfUnset = true)?.let { (pan, tilt) ->
            panLevel.intValue = pan
            tiltLevel.intValue = tilt
        }
    }
}
