/*
 * Reads one press on a stick pad and turns the finger's motion into a held flag, an axis, an
 * amount and a knob offset, all kept in the caller's Compose states. It listens on the Initial
 * pass and consumes the tracked pointer's changes, so handlers on later passes see them as already
 * consumed. Each move recomputes those states through apply, and release resets them to neutral. A
 * release with no movement beyond slop counts as a tap, and two taps close together call
 * centerNow.
 */
package com.telratro.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs

suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.panTiltDragGesture(
    slop: Float,
    lastTap: Ref.LongRef,
    held: MutableState<Boolean>,
    axis: MutableState<StickAxis?>,
    amount: MutableFloatState,
    knob: MutableState<Offset>,
    centerNow: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val cx = size.width / 2f
    val cy = size.height / 2f
    val radius = minOf(size.width, size.height) / 2f - 40.dp.toPx()
    // A press rejected by stickOnKnob returns without consuming the down, so other handlers can
    // still use it.
    if (!stickOnKnob(down.position.x - cx, down.position.y - cy, 36.dp.toPx())) return

    down.consume()
    held.value = true
    var moved = false
    val press = down.position

    fun apply(pos: Offset) {
        val (dx, dy) = stickFingerDelta(press.x, press.y, pos.x, pos.y)
        val ax = stickAxis(dx, dy)
        if (ax == null) {
            axis.value = null
            amount.floatValue = 0f
            knob.value = Offset.Zero
        } else {
            val raw = stickRaw(dx, dy, radius, ax)
            axis.value = ax
            amount.floatValue = stickAmount(dx, dy, radius, ax)
            val thumb = (abs(raw) * radius).coerceAtLeast(0f)
            knob.value = when (ax) {
                StickAxis.PAN -> Offset(if (raw >= 0f) thumb else -thumb, 0f)
                // Screen y grows downward, so a positive raw tilt draws the knob above the center.
                StickAxis.TILT -> Offset(0f, if (raw >= 0f) -thumb else thumb)
            }
        }
    }

    apply(down.position)

    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        val change = ev.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) {
            held.value = false
            axis.value = null
            amount.floatValue = 0f
            knob.value = Offset.Zero
            if (!moved) {
                val t = System.nanoTime()
                // 300_000_000 ns is a 0.3 s double-tap window; resetting to 0 after a double tap
                // stops a third tap from counting as another double tap.
                if (t - lastTap.element < 300_000_000) {
                    centerNow.value.invoke()
                    lastTap.element = 0L
                } else {
                    lastTap.element = t
                }
            }
            break
        }
        // Once the finger strays past slop from the press, the release no longer counts as a tap.
        if ((change.position - press).getDistance() > slop) moved = true
        change.consume()
        apply(change.position)
    }
}
