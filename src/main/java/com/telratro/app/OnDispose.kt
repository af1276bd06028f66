/*
 * Disposal result that calls onMapping with false when the effect is disposed.
 */
package com.telratro.app

import androidx.compose.runtime.DisposableEffectResult

class OnDispose(
    private val onMapping: (Boolean) -> Unit
): DisposableEffectResult {
    override fun dispose() {
        onMapping.invoke(false)
    }
}
