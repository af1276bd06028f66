package com.telratro.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Runs [planoBoardEmptyTap] for every gesture on the board.
 */
suspend fun PointerInputScope.planoBoardEmptyTapHandler(empty: State<() -> Unit>) {
    // Each gesture ends when all pointers are up, so at most one tap fires per gesture.
    awaitEachGesture {
        planoBoardEmptyTap(empty)
    }
}
