/*
 * Immutable snapshot of rhythm readings: levels, beat timing, event flags and counters, defaulting
 * to zero levels, false flags, bpm 120 and pitch 0.5.
 */
package com.telratro.app.show

/**
 * As a data class, copy() changes chosen fields and keeps the rest.
 */
data class RhythmPulse(
    val energy: Float = 0f,
    val bass: Float = 0f,
    val mid: Float = 0f,
    val high: Float = 0f,
    val sub: Float = 0f,
    val air: Float = 0f,
    val pitch: Float = 0.5f,
    val beat: Boolean = false,
    val beatCount: Int = 0,
    val beatPhase: Float = 0f,
    val bpm: Float = 120f,
    val chordCount: Int = 0,
    val chord: Boolean = false,
    val drop: Boolean = false,
    val crash: Boolean = false,
    val grooveCount: Int = 0,
    val slam: Boolean = false,
    val snare: Float = 0f,
    val barBlackout: Float = 0f,
    val noteClass: Int = 0,
    val silenceBlackout: Boolean = false,
)
