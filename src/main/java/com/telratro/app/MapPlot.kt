package com.telratro.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

/**
 * The mapped floor area: turns fractions of its width and height into drawing coordinates.
 */
data class MapPlot(val originX: Float, val originY: Float, val width: Float, val height: Float) {
    /**
     * No clamping: for example, originX 10, width 200, fraction 0.25 gives 60. Fractions outside
     * 0..1 land outside.
     */
    fun x(fraction: Float): Float = originX + width * fraction
    fun y(fraction: Float): Float = originY + height * fraction
    fun point(fractionX: Float, fractionY: Float): Offset = Offset(x(fractionX), y(fractionY))
}

/** Lado do ladrilho de um aparelho no mapa, com zoom 1. */
val MAP_TILE = 72.dp

/**
 * A área do piso dentro de um quadro [w]×[h]: o palco 0..1 cresce para caber aparelhos fora dele,
 * com meio ladrilho de margem em volta.
 */
fun mapPlot(w: Float, h: Float, xs: List<Float>, ys: List<Float>, tilePx: Float): MapPlot {
    val minX = minOf(0f, xs.minOrNull() ?: 0f)
    val maxX = maxOf(1f, xs.maxOrNull() ?: 1f)
    val minY = minOf(0f, ys.minOrNull() ?: 0f)
    val maxY = maxOf(1f, ys.maxOrNull() ?: 1f)
    val width = (w - tilePx).coerceAtLeast(1f) / (maxX - minX)
    val height = (h - tilePx).coerceAtLeast(1f) / (maxY - minY)
    return MapPlot(tilePx / 2f - minX * width, tilePx / 2f - minY * height, width, height)
}

/**
 * Zoom e deslocamento que põem todos os pontos, com seus ladrilhos, dentro de [w]×[h]. Na tela um
 * ponto fica em centro + (plot.point − centro)·zoom + pan. Sem pontos: zoom 1, sem deslocamento.
 */
fun fitMapCamera(
    xs: List<Float>,
    ys: List<Float>,
    w: Float,
    h: Float,
    tilePx: Float,
    plot: MapPlot = mapPlot(w, h, xs, ys, tilePx),
): Pair<Float, Offset> {
    if (xs.isEmpty() || ys.isEmpty()) return 1f to Offset.Zero
    val left = xs.minOf(plot::x)
    val right = xs.maxOf(plot::x)
    val top = ys.minOf(plot::y)
    val bottom = ys.maxOf(plot::y)
    val zoom = minOf(w / (right - left + tilePx * 1.5f), h / (bottom - top + tilePx * 1.5f)).coerceIn(0.08f, 6f)
    val center = Offset((left + right) / 2f, (top + bottom) / 2f)
    return zoom to (Offset(w / 2f, h / 2f) - center) * zoom
}
