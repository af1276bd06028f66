package com.telratro.app

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Pointer-input handler for a [HoldKey]: fires [press] on touch-down, [release] on touch-up/cancel. */
internal class HoldKeyPressHandler(
    private val press: State<() -> Unit>,
    private val release: State<() -> Unit>,
) {
    suspend operator fun PressGestureScope.invoke(offset: Offset) {
        // Reading `State.value` here calls the latest lambda, not the one captured when the
        // handler was built.
        press.value()
        try {
            tryAwaitRelease()
        } finally {
            // `finally` fires release on a lift, a cancel or coroutine cancellation, so a key
            // never stays held.
            release.value()
        }
    }
}
