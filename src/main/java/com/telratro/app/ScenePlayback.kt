package com.telratro.app

/**
 * A scene being played back: which scene, its [ScenePhase], when it started and its duration.
 */
internal data class ScenePlayback(
    val sceneId: String,
    val phase: ScenePhase,
    val startedAt: Long,
    val durationMs: Long,
)
