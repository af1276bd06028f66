package com.telratro.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Loop de efeitos: republica o universo continuamente; a velocidade acelera a
 * fase ([ShowViewModel.effectSpeed] × tempo decorrido).
 */
internal suspend fun CoroutineScope.runEffectLoop(started: Long, viewModel: ShowViewModel) {
    while (isActive) {
        // Expects started from System.nanoTime(). Phase is elapsed seconds times speed, e.g. 3 s
        // at speed 2 gives 6.
        val seconds = (System.nanoTime() - started) / 1_000_000_000.0
        val phase = seconds * viewModel.effectSpeed.value.toDouble()
        viewModel.push(viewModel.paintLayers(phase))
        viewModel.revision.intValue++
        delay(50)
    }
}
