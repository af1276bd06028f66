package com.telratro.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Two-finger map gesture: pinch zooms + the midpoint drags the map. Running in the
 *  Initial pass and consuming when 2+ pointers are down is what makes it beat the
 *  one-finger selection band — the box never paints while zooming. */
internal suspend fun AwaitPointerEventScope.zoomPanGesture(
    planoNow: State<Boolean>,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    orbitZoom: State<Float>,
    zoom3: MutableFloatState,
    orbitYaw: State<Float>,
    yaw: MutableFloatState,
    orbitPitch: State<Float>,
    pitch: MutableFloatState
) {
    // requireUnconsumed = false lets this gesture start even when a lower layer has already
    // consumed the first down.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var prevSpan = 0f
    var prevMid = Offset.Zero
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val active = event.changes.filter { it.pressed }
        if (active.isEmpty()) return // finger(s) up: hand control back to the map
        if (active.size < 2) {
            prevSpan = 0f // drop to one finger: no drifting re-scale
        } else {
            val span = (active[0].position - active[1].position).getDistance()
            val mid = (active[0].position + active[1].position) / 2f
            // The first two-finger frame only records a baseline, so zoom never jumps. The span >
            // 0 check keeps the ratio from dividing by zero.
            if (prevSpan > 0f && span > 0f) {
                val drag = mid - prevMid
                if (planoNow.value) {
                    // Example: fingers going from 100 to 200 px apart double the zoom, 1.5 becomes
                    // 3.0, capped at 6.
                    zoom.floatValue = (zoom.floatValue * (span / prevSpan))
                        .coerceIn(0.08f, 6f)
                    pan.value += drag
                } else {
                    zoom3.floatValue = (orbitZoom.value * (span / prevSpan))
                        .coerceIn(0.35f, 2.4f)
                    // Example: a 100 px horizontal midpoint drag adds 0.6 to yaw. A 100 px
                    // vertical drag adds 0.4 to pitch.
                    yaw.floatValue =
                        (orbitYaw.value + drag.x * 0.006f).coerceIn(-1.2f, 1.2f)
                    pitch.floatValue =
                        (orbitPitch.value + drag.y * 0.004f).coerceIn(-0.2f, 0.85f)
                }
            }
            prevSpan = span
            prevMid = mid
            // Only two-finger frames are consumed. A lone finger stays unconsumed for the
            // selection gesture.
            event.changes.forEach { if (it.pressed) it.consume() }
        }
    }
}
