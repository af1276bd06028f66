/*
 * Turns vertical drags into fader knob moves. Each drag delta is consumed, then passed with the
 * travel in pixels to whatever callback onKnobDrag holds at that moment.
 */
package com.telratro.app

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

internal suspend fun PointerInputScope.detectFaderScaleDrag(
  faderTravel: Dp,
  onKnobDrag: State<((Float, Float) -> Unit)?>,
) {
  // Clamped to at least 1px, so a zero travel still gives a positive length.
  val faderTravelPx = faderTravel.toPx().coerceAtLeast(1f)
  detectVerticalDragGestures { change, drag ->
    change.consume()
    onKnobDrag.value?.invoke(drag, faderTravelPx)
  }
}
