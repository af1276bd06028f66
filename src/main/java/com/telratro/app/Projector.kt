package com.telratro.app

import androidx.compose.ui.geometry.Offset
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Proyección en perspectiva de los puntos del escenario sobre la pantalla:
 * gira el punto según yaw y pitch, lo escala según su profundidad y desplaza
 * el suelo hacia abajo en 0.42 por unidad de altura.
 */
internal class Projector(
    val width: Float,
    val height: Float,
    val yaw: Float,
    val pitch: Float,
    val zoom: Float,
    /** Traslación del dibujo en pantalla. Cero por defecto. */
    val pan: Offset = Offset.Zero,
) {
    /** Escala de la unidad a una profundidad dada. */
    fun unitOf(depth: Float): Float = zoom * 860f / depthOf(depth)
    /**
     * The divisor never drops below 1.1, so points at depth 3.3 or nearer stay finite and never
     * flip sign. Depth 0 gives 4.4, so unitOf is about 195.5 times zoom.
     */
    private fun depthOf(depth: Float) = (4.4f - depth).coerceAtLeast(1.1f)

    fun of(point: Vec3): Offset {
        val v = rotate(point, yaw, pitch)
        val u = unitOf(v.z)
        // The lift uses the point's own unrotated height.
        val lift = point.z * u * 0.42f
        return Offset(width / 2f + v.x * u + pan.x, height * 0.46f - v.y * u + lift + pan.y)
    }

    /** Escala de un molde a ESTA profundidad: la perspectiva achica lo del
     *  fondo y agiganta lo de avanzada, dentro de 14..42. */
    fun scaleOf(point: Vec3): Float {
        val v = rotate(point, yaw, pitch)
        // With zoom 1 at depth 0, this gives 88 / 4.4 = 20.
        return (zoom * 88f / depthOf(v.z)).coerceIn(14f, 42f)
    }
}
