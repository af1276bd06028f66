package com.telratro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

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
    val last = Ref.LongRef().apply { element = System.nanoTime() }
    val accum = Ref.FloatRef()
    val lastAxis = Ref.ObjectRef<StickAxis?>().apply { element = axisNow.value }
    val frame = PanTiltJoystickFrame(lastAxis, accum, last, axisNow, amountNow, panNow, changePan, tiltNow, changeTilt)
    while (isActive) {
        withFrameNanos(frame)
    }
}

/**
 * One frame of [panTiltFrameLoop]: steps the held axis by the stick's speed over the frame time.
 * The Ref holders carry the last axis, the leftover fraction and the last frame time between
 * frames.
 */
fun onJoystickDrag(
    lastAxis: Ref.ObjectRef<StickAxis?>,
    accum: Ref.FloatRef,
    last: Ref.LongRef,
    axisNow: State<StickAxis?>,
    amountNow: State<Float>,
    panNow: State<Int>,
    changePan: State<(Int) -> Boolean>,
    tiltNow: State<Int>,
    changeTilt: State<(Int) -> Boolean>,
    now: Long,
) {
    if (axisNow.value != lastAxis.element) {
        // Switching axis drops the leftover fraction so it is not applied to the other
        // axis.
        accum.element = 0f
        lastAxis.element = axisNow.value
    }
    // Frame gaps are capped at 50 ms, so a stalled frame adds at most 0.05 s of travel
    // instead of jumping.
    val dt = ((now - last.element) / 1_000_000_000f).coerceIn(0f, 0.05f)
    last.element = now
    accum.element += stickDmxPerSecond(amountNow.value) * dt
    val step = accum.element.toInt()
    if (step == 0) return
    // Only whole steps apply; the remainder carries, e.g. 0.6 + 0.6 gives one step and
    // keeps 0.2.
    accum.element -= step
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
