package com.telratro.app

import androidx.compose.ui.geometry.Offset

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
