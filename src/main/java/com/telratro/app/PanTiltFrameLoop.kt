package com.telratro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Continuous pan/tilt stepping loop while the pad is held.
 */
suspend fun CoroutineScope.panTiltFrameLoop(
    held: MutableState<Boolean>,
    axisNow: State<StickAxis?>,
    amountNow: State<Float>,
    panNow: State<Int>,
    changePan: State<(Int) -> Boolean>,
    tiltNow: State<Int>,
    changeTilt: State<(Int) -> Boolean>,
) {
    if (!held.value) return
    var last = System.nanoTime()
    var accum = 0f
    var lastAxis = axisNow.value
    while (isActive) {
        withFrameNanos { now ->
            if (axisNow.value != lastAxis) {
                // Switching axis drops the leftover fraction so it is not applied to the other
                // axis.
                accum = 0f
                lastAxis = axisNow.value
            }
            // Frame gaps are capped at 50 ms, so a stalled frame adds at most 0.05 s of travel
            // instead of jumping.
            val dt = ((now - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
            last = now
            accum += stickDmxPerSecond(amountNow.value) * dt
            val step = accum.toInt()
            if (step == 0) return@withFrameNanos
            // Only whole steps apply; the remainder carries, e.g. 0.6 + 0.6 gives one step and
            // keeps 0.2.
            accum -= step
            when (axisNow.value) {
                StickAxis.PAN -> {
                    val n = (panNow.value + step).coerceIn(0, 255)
                    if (n != panNow.value) changePan.value.invoke(n)
                }
                StickAxis.TILT -> {
                    val n = (tiltNow.value + step).coerceIn(0, 255)
                    if (n != tiltNow.value) changeTilt.value.invoke(n)
                }
                null -> Unit
            }
        }
    }
}
