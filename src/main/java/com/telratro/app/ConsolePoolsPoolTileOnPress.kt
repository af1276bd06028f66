package com.telratro.app

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Toque: SOLTO antes da janela (1s) estourar -> aciona click. Toque cancelado
 * -> nao aciona nada. SEGURO ate a janela estourar -> aciona hold (ou click,
 * se nao houver hold) e espera o dedo soltar. LER em press-time (sem key).
 */
internal class ConsolePoolsPoolTileOnPress(
    private val hold: State<(() -> Unit)?>,
    private val click: State<() -> Unit>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(press: PressGestureScope, offset: Offset) {
        // Null means the 1000 ms window ran out; true is a release, false a cancel.
        val released = withTimeoutOrNull(1000L) {
            press.tryAwaitRelease()
        }
        when {
            released == null -> {
                val entrar = hold.value ?: click.value
                entrar()
                // Suspends until the finger lifts, so this handler returns only after the press
                // ends.
                press.tryAwaitRelease()
            }
            released -> click.value()
        }
    }
}
