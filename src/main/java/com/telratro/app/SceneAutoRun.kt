package com.telratro.app

import android.os.SystemClock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Reprodução automática das cenas de uma coluna: aplica a cena inicial,
 * aguarda **tempo** (run) e **pausa**, aplica a próxima da coluna (voltando à
 * primeira no fim) e assim por diante. A cena corrente fica em
 * [ShowViewModel.scenePlayback] para a interface reagir; ao terminar, se este
 * ainda for o job automático, o estado é limpo.
 */
internal suspend fun CoroutineScope.runSceneAuto(startSceneId: String, viewModel: ShowViewModel, column: Int) {
    // Captured so that cleanup clears shared state only if no newer auto job has replaced this
    // one.
    val myJob = this.coroutineContext[Job]
    try {
        var currentId = startSceneId
        while (isActive) {
            val scenes = viewModel.scenesIn(column)
            if (scenes.isEmpty()) break
            var idx = scenes.indexOfFirst { it.id == currentId }
            // If the current scene left the column, restart from its first scene.
            if (idx < 0) idx = 0
            val scene = scenes[idx]
            // Clamped to 0..999 s, so each phase lasts at most 999,000 ms.
            val seconds = scene.seconds.coerceIn(0, 999)
            val pause = scene.pause.coerceIn(0, 999)
            // With both at zero the loop would never suspend, so it stops instead.
            if (seconds == 0 && pause == 0) {
                viewModel.status.value = I18n.t("Informe o tempo da cena para o automático.")
                break
            }
            val runMs = seconds * 1_000L
            val pauseMs = pause * 1_000L
            // Run: cena no palco.
            viewModel.applyScene(scene.id)
            currentId = scene.id
            if (runMs > 0) {
                viewModel.scenePlayback.value = ScenePlayback(scene.id, ScenePhase.RUN, SystemClock.elapsedRealtime(), runMs)
                delay(runMs)
            }
            if (!isActive) break
            // Pause: intervalo até a próxima subir; só então troca.
            if (pauseMs > 0) {
                viewModel.scenePlayback.value = ScenePlayback(scene.id, ScenePhase.PAUSE, SystemClock.elapsedRealtime(), pauseMs)
                delay(pauseMs)
            }
            if (!isActive) break
            viewModel.scenePlayback.value = null
            // Wraps to the first scene after the last; the column is re-read every cycle.
            currentId = if (idx >= scenes.lastIndex) scenes.first().id else scenes[idx + 1].id
        }
    } finally {
        if (viewModel.autoJob === myJob) {
            viewModel.scenePlayback.value = null
            viewModel.autoScenes.value = false
            viewModel.runningProgram.value = null
        }
    }
}
