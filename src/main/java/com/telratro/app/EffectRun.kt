package com.telratro.app

import com.telratro.app.show.EffectKind

/**
 * A live effect: which fixtures it drives and the pan/tilt origin of each one's motion.
 * [originPan]/[originTilt] are the shared origin used by any fixture without its own entry.
 */
internal data class EffectRun(
    val kind: EffectKind,
    val ids: Set<String>,
    val originPan: Int = 127,
    val originTilt: Int = 152,
    /** Per-fixture pan/tilt origins; an id absent here uses [originPan]/[originTilt]. */
    val origins: Map<String, Pair<Int, Int>> = emptyMap(),
    /** Per-fixture looks kept with the run, keyed by fixture id. */
    val looks: Map<String, IntArray> = emptyMap(),
) {
    /** This run's motion origin for [id]: its own entry, else the shared origin. */
    fun home(id: String): Pair<Int, Int> = origins[id] ?: (originPan to originTilt)
}
