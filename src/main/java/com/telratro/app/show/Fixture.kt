package com.telratro.app.show

/**
 * A placed light: starting DMX channel on an output, stage position and aim; per-channel defaults
 * and inversions start empty.
 */
data class Fixture(
    val id: String,
    val name: String,
    val typeId: String,
    val output: Int,
    val address: Int,          // canal DMX inicial
    val x: Float, val y: Float, // posição no palco
    val yaw: Float = 0f,       // direção horizontal no palco
    val tilt: Float = 0f,      // inclinação
    val lift: Float = 0f,      // elevação do foco acima do palco
    val floor: Boolean = false,      // foco de chão
    val defaults: List<Int> = emptyList(), // valores DMX padrão por canal
    val invert: List<Boolean> = emptyList(), // canal ao contrário
)
