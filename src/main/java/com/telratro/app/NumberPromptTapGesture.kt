package com.telratro.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.numberPromptTapGesture(onClick: () -> Unit) {
    // Consumes the press on the Initial pass and fires onClick once the same
    // pointer is released; if that pointer disappears, no click is fired.
    val down = awaitFirstDown(pass = PointerEventPass.Initial)
    // Consuming on the Initial pass claims the press before child handlers see it on the Main
    // pass.
    down.consume()
    val pointerId = down.id
    var completed = false
    var event = awaitPointerEvent(pass = PointerEventPass.Initial)
    while (true) {
        val change = event.changes.firstOrNull { it.id == pointerId } ?: break
        // Every move is consumed too, so children never react mid-press.
        change.consume()
        if (!change.pressed) {
            completed = true
            break
        }
        event = awaitPointerEvent(pass = PointerEventPass.Initial)
    }
    if (completed) onClick()
}
