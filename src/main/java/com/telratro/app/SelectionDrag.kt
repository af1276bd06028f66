package com.telratro.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.telratro.app.show.Fixture

/** One-finger gesture: a drag longer than the touch slop paints a selection rubber-band;
 *  a quick tap down-and-up clears the selection — and only when no second finger ever
 *  went down. A gesture whose pointer was consumed elsewhere leaves the selection as is. */
internal suspend fun AwaitPointerEventScope.selectionDrag(
    slop: Float,
    model: ShowViewModel,
    fixtures: List<Fixture>,
    band: MutableState<Rect?>,
    scale: State<Float>,
    pan: MutableState<Offset>,
    plot: MapPlot,
    fixturePx: Float,
    w: Float,
    h: Float
) {
    // With the default requireUnconsumed, a down that is already consumed never starts a band or a
    // tap.
    val down = awaitFirstDown()
    val origin = down.position
    var end = origin
    var dragging = false
    var multiTouch = false
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } >= 2) multiTouch = true
        // If the tracked pointer drops out of the event without being consumed, the loop ends as a
        // tap or a drag.
        val ch = event.changes.firstOrNull { it.id == down.id } ?: break
        if (ch.isConsumed) {
            // A sibling claimed a second pointer mid-gesture (pinch/pan).
            multiTouch = true
            break
        }
        if (!ch.pressed) break
        end = ch.position
        // Movement within slop still counts as a tap. Once past it, the gesture stays a drag.
        if ((end - origin).getDistance() > slop) {
            dragging = true
            band.value = selectionRect(origin, end)
            ch.consume()
        }
    }
    when {
        // Only the band is cleared here. The existing selection survives any gesture a second
        // finger touched.
        multiTouch -> band.value = null // pairs never select
        !dragging -> {
            band.value = null
            model.selected.value = emptySet()
        }
        else -> {
            val rect = selectionRect(origin, end)
            val z = scale.value
            val p = pan.value
            model.selected.value = fixtures.filter { f ->
                val pt = plot.point(f.x, f.y)
                // Example: w = 1000, pt.x = 600, z = 2, p.x = −50 gives sx = 500 + 200 − 50 = 650.
                val sx = w / 2f + (pt.x - w / 2f) * z + p.x
                val sy = h / 2f + (pt.y - h / 2f) * z + p.y
                val r = fixturePx * z
                // Overlap, not containment: a band that only grazes a fixture's scaled square
                // still selects it.
                rect.overlaps(
                    Rect(sx - r / 2f, sy - r / 2f, sx + r / 2f, sy + r / 2f)
                )
            }.map { f -> f.id }.toSet()
            band.value = null
        }
    }
}

/** O retângulo entre dois cantos quaisquer do arrasto. */
internal fun selectionRect(a: Offset, b: Offset): Rect =
    Rect(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y))
