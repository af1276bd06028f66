package com.telratro.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Tap on empty canvas: waits until the first pointer is released (or disappears) and then invokes
 * [empty], unless a second finger was pressed during the gesture or the first pointer's change was
 * consumed by another handler.
 */
suspend fun AwaitPointerEventScope.planoBoardEmptyTap(empty: State<() -> Unit>) {
    // The default requireUnconsumed = true means a down already consumed by another handler never
    // starts a tap.
    val down = awaitFirstDown()
    var cancelled = false
    do {
        val event = awaitPointerEvent()
        // Once set, cancellation sticks, even if the extra finger lifts before release.
        if (event.changes.count { it.pressed } >= 2) cancelled = true
        val mine = event.changes.firstOrNull { it.id == down.id }
        if (mine != null && mine.isConsumed) cancelled = true
    } while (mine != null && mine.pressed)
    // empty is read at release, so the latest lambda runs.
    if (!cancelled) empty.value()
}
