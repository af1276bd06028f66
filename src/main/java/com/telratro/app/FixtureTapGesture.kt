package com.telratro.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.telratro.app.show.Fixture

/**
 * Tap detection for a fixture symbol. Nothing is consumed. A second pressed pointer, or a
 * change already consumed by someone else, cancels the select, so a pinch or pan that starts
 * on a fixture is not taken as a tap.
 */
suspend fun PointerInputScope.detectFixtureTap(
    fixture: Fixture,
    tap: State<(String) -> Unit>,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        var multiTouch = false
        while (true) {
            val event = awaitPointerEvent()
            // Once set, it stays set, so lifting the second finger early still blocks the tap.
            if (event.changes.count { it.pressed } >= 2) multiTouch = true
            // If the first pointer leaves the event, the gesture ends and the tap still fires
            // unless cancelled.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.isConsumed) multiTouch = true
            if (!change.pressed) break
        }
        // The State is read at release, so the newest callback runs.
        if (!multiTouch) tap.value(fixture.id)
    }
}
