package com.telratro.app

import androidx.compose.foundation.gestures.PressGestureScope

/** Aguarda a soltura do toque via `tryAwaitRelease`. */
class ExecPadReleased(private val scope: PressGestureScope) {
    /**
     * True if the pointer was lifted, false if the press was cancelled.
     */
    suspend operator fun invoke(): Boolean = scope.tryAwaitRelease()
}
