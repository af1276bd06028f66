package com.telratro.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.telratro.app.show.FixtureKind
import com.telratro.app.show.GoboMark

/** Un aparato colocado en el escenario, con su posición en pantalla y su orientación. */
internal data class Placed(
    val id: String,
    val at: Offset,
    val body: Vec3,
    val scale: Float,
    val kind: FixtureKind,
    val color: Color,
    val name: String,
    /** Orientación del cuerpo. */
    val yaw: Float,
    /** Inclinación del cuerpo. */
    val tilt: Float,
    /** Mirada actual de la cabeza, aparte de la del cuerpo. */
    val headYaw: Float,
    val headTilt: Float,
    /** ¿Lleva ya su mirada posada? */
    val aimed: Boolean,
    val floor: Boolean,
    /** En qué punto de la pantalla cae su mirada. */
    val headAt: Offset,
    val gobo: GoboMark?,
)
