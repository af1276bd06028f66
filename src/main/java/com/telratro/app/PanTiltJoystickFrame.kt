package com.telratro.app

import androidx.compose.runtime.State

import kotlin.jvm.internal.Ref

/** Forwards each emitted value to onJoystickDrag together with the captured state. */
class PanTiltJoystickFrame(
    val lastAxis: Ref.ObjectRef<StickAxis?>,
    val accum: Ref.FloatRef,
    val last: Ref.LongRef,
    val axisNow: State<StickAxis?>,
    val amountNow: State<Float>,
    val panNow: State<Int>,
    val changePan: State<(Int) -> Boolean>,
    val tiltNow: State<Int>,
    val changeTilt: State<(Int) -> Boolean>
) : (Long) -> Unit {
    /**
     * The Ref holders are shared, so anything onJoystickDrag writes into them carries over to the
     * next emitted value.
     */
    override fun invoke(value: Long) {
        onJoystickDrag(
            lastAxis,
            accum,
            last,
            axisNow,
            amountNow,
            panNow,
            changePan,
            tiltNow,
            changeTilt,
            value
        )
    }
}
