package com.telratro.app

import androidx.compose.runtime.State

import kotlin.jvm.internal.Ref

/** Forwards each emitted value to onJoystickDrag together with the captured state. */
class PanTiltJoystickLambda(
    val objectRef: Ref.ObjectRef<*>,
    val floatRef: Ref.FloatRef,
    val longRef: Ref.LongRef,
    val cap: State<*>,
    val pitchArc: State<*>,
    val fovLevels: State<*>,
    val zoomLy: State<*>,
    val beam: State<*>,
    val armLevels: State<*>
) : (Long) -> Unit {
    /**
     * The Ref holders are shared, so anything onJoystickDrag writes into them carries over to the
     * next emitted value.
     */
    override fun invoke(value: Long) {
        onJoystickDrag(
            objectRef,
            floatRef,
            longRef,
            cap,
            pitchArc,
            fovLevels,
            zoomLy,
            beam,
            armLevels,
            value
        )
    }
}
