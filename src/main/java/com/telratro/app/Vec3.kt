package com.telratro.app

import kotlin.math.sqrt

/** Um ponto ou direção no espaço do palco 3D. */
data class Vec3(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(k: Float) = Vec3(x * k, y * k, z * k)

    /** Mesma direção com comprimento 1; o vetor nulo continua nulo. */
    fun normalized(): Vec3 {
        val length = sqrt(x * x + y * y + z * z)
        return if (length < 1e-6f) this else Vec3(x / length, y / length, z / length)
    }
}
