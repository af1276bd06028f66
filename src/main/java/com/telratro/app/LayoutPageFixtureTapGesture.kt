package com.telratro.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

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
