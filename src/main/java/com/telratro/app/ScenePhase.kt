package com.telratro.app

/**
 * Whether a played scene is running or paused.
 */
internal enum class ScenePhase { RUN, PAUSE }
