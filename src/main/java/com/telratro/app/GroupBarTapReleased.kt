package com.telratro.app

import androidx.compose.foundation.gestures.PressGestureScope

/**
 * Waits for a group-bar press to end via [PressGestureScope.tryAwaitRelease].
 *
 * @see GroupBarTapHandler for how this signal is used.
 */
internal class GroupBarTapReleased(private val scope: PressGestureScope) {
    /** `true` if the press was released normally, `false` if it was canceled. */
    suspend operator fun invoke(): Boolean = scope.tryAwaitRelease()
}
