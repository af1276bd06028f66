package com.telratro.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.ranges.coerceIn

/**
 * Pinch a **two-finger** gesture to zoom/pan the board. Uses
 * `awaitFirstDown` + `PointerEventPass.Initial` (sees the gesture before children consume it) +
 * `.consume()` on the pressed changes while two or more fingers are down.
 * Single-finger events pass through untouched.
 */
internal suspend fun AwaitPointerEventScope.planoBoardPinchPan(
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
) {
    // requireUnconsumed = false lets the pinch start even when a child already consumed the first
    // down, such as a press on a fixture.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var lastDistance = 0f
    var lastCentroid = Offset.Zero
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)

        val pressed = event.changes.filter { it.pressed }
        if (pressed.isEmpty()) break // all up → end the sequence

        if (pressed.size < 2) {
            lastDistance = 0f // back to one finger (or none) → require a fresh two-finger span
            continue
        }
        // Only the first two pressed pointers are used, so a third finger is ignored.
        val a = pressed[0]
        val b = pressed[1]
        val distance = (a.position - b.position).getDistance()
        val centroid = (a.position + b.position) / 2f
        // The first two-finger frame only records a baseline. The distance > 0 check keeps the
        // ratio from dropping to zero when both fingers share a point. Example: a span going from
        // 100 to 120 px multiplies zoom by 1.2, clamped to 0.08–6.
        if (lastDistance > 0f && distance > 0f) {
            zoom.floatValue = (zoom.floatValue * (distance / lastDistance)).coerceIn(0.08f, 6f)
            // Pan moves by the centroid shift in pointer pixels; it is not scaled by zoom.
            pan.value += centroid - lastCentroid
        }
        lastDistance = distance
        lastCentroid = centroid

        // Swallow the two-finger events so other handlers don't see the gesture.
        event.changes.forEach { if (it.pressed) it.consume() }
    } while (true)
}
