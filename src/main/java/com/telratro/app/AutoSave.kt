package com.telratro.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Temporizador de auto-guardar: a cada intervalo regrava o projeto aberto,
 * quando [ShowViewModel.canAutoSave] permite.
 */
internal suspend fun CoroutineScope.runAutoSave(minutes: Int, viewModel: ShowViewModel) {
    // Computed as Long; 5 minutes gives 300,000 ms. The delay comes first, so nothing saves at
    // start.
    val periodMs = minutes * 60_000L
    while (isActive) {
        delay(periodMs)
        val name = viewModel.projectName.value
        // Skipped while no project is open.
        if (name != null && viewModel.canAutoSave()) {
            viewModel.saveLocalProject(name, true)
        }
    }
}
