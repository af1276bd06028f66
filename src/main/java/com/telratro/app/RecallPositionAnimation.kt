package com.telratro.app

import android.os.SystemClock
import com.telratro.app.show.ShowEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Anima [moves] por 2 segundos, publicando um quadro a cada 40 ms. */
internal suspend fun CoroutineScope.runRecallPositionAnimation(
    started: Long,
    viewModel: ShowViewModel,
    moves: List<RecallPositionMove>,
) {
    while (isActive) {
        val elapsedMs = SystemClock.elapsedRealtime() - started
        // Progress over 2000 ms, clamped to 0..1; 500 ms elapsed gives 0.25. The t = 1 frame is
        // always pushed before the loop stops.
        val t = (elapsedMs.toFloat() / 2000L).coerceIn(0f, 1f)
        viewModel.push(recallPositionPaint(moves, viewModel, t))
        viewModel.revision.intValue++
        if (t >= 1f) break
        delay(ShowEngine.FRAME_MS)
    }
}

/** One frame of the recall fade at [t], painted by the view model. */
internal fun recallPositionPaint(moves: List<RecallPositionMove>, viewModel: ShowViewModel, t: Float): Set<Int> =
    viewModel.paintRecall(moves, t)
