package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.EffectKind
import com.telratro.app.show.EffectLayer
import com.telratro.app.show.GradientSetup
import com.telratro.app.show.SceneLook
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine

// This file is one section of the ShowViewModel class. It holds the state
// fields and the code that decides which fixtures each effect layer paints
// on a frame, including the rhythm, follower and locate handling.
// Members used here but declared elsewhere in the class:
//   private fun arm(ids: Collection<String>)
//   private fun typeOf(fixture: Fixture): FixtureType?
class ShowViewModel(application: Application) : AndroidViewModel(application) {

    private val show = mutableStateOf(ShowCatalog.empty())

    /** IDs currently singled out by locate. */
    private val located = mutableStateOf<Set<String>>(emptySet())
    /** Saved channel values per located fixture. */
    private val locateHold = HashMap<String, IntArray>()

    /** Gradient used by GRADIENTE runs. */
    private val gradient: MutableState<GradientSetup>
    private var motionPhase = 0.0

    /** The DMX frame buffer the effects paint into. */
    private val live: Array<ByteArray>

    /** The running effects, in arming order. */
    private var effectRuns: List<EffectRun> = emptyList()

    /** Audio reactivity for the rhythm look. */
    private val audio: AudioPulse

    /** Follower spot: the held point, if any, wins over the last spot. */
    private var followHold: Pair<Float, Float>? = null
    private val followSpot = mutableStateOf<Pair<Float, Float>?>(null)

    /** The effect layers that can drive a channel of the given role. */
    private fun layersForRole(role: ChannelRole): Set<EffectLayer> = when (role) {
        // Rhythm shares colour, dimmer, strobe and prism channels, but never pan, tilt or gobo.
        ChannelRole.PAN, ChannelRole.TILT -> setOf(EffectLayer.MOTION)
        ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE,
        ChannelRole.WHITE, ChannelRole.AMBER -> setOf(EffectLayer.COLOR, EffectLayer.RITMO)
        ChannelRole.DIMMER -> setOf(EffectLayer.DIMMER, EffectLayer.RITMO)
        ChannelRole.STROBE, ChannelRole.STROBE_COR, ChannelRole.VELOCIDADE,
        ChannelRole.EFEITO -> setOf(EffectLayer.STROBE, EffectLayer.RITMO)
        ChannelRole.GOBO -> setOf(EffectLayer.GOBO)
        ChannelRole.PRISM, ChannelRole.PRISM_ROT -> setOf(EffectLayer.PRISM, EffectLayer.RITMO)
        else -> emptySet()   // other roles are not animated
    }

    private fun fixturesFor(run: EffectRun) =
        show.value.fixtures.filter { it.id in run.ids }
            // Motion, gradient and rhythm effects are fed spatially, so their
            // fixtures are ordered by position.
            .let { if (ShowEngine.isMotion(run.kind) || run.kind == EffectKind.GRADIENTE || run.kind == EffectKind.RITMO) it.sortedWith(compareBy({ f -> f.x }, { f -> f.y })) else it }

    /** Paints every armed effect run onto the `live` frame, layer by layer,
     *  then the locate overlay. Returns the DMX outputs touched this frame. */
    internal fun paintLayers(phase: Double): Set<Int> {
        val impacted = effectRuns.flatMap { it.ids }
        // Every fixture of every run is armed before any painting.
        arm(impacted)
        motionPhase = phase
        // Which layers drive each fixture; each render is told the other
        // layers holding it.
        val runs = effectRuns
        val owned = HashMap<String, MutableSet<EffectLayer>>()
        for (r in runs) {
            val layer = ShowEngine.layerOf(r.kind)
            for (id in r.ids) owned.getOrPut(id) { mutableSetOf() }.add(layer)
        }

        val td = show.value
        // One audio snapshot per frame is shared by every rhythm run. It is taken only when a
        // rhythm run exists.
        val rhythmNow = if (runs.any { it.kind == EffectKind.RITMO }) audio.snapshot() else null
        // Looks are only packed while the rhythm is audible. Otherwise every rhythm fixture gets
        // null looks from the empty map.
        val rhythmLooks: Map<String, IntArray> = if (rhythmNow != null && ShowEngine.rhythmAudible(rhythmNow)) {
            val ritmoIds = runs.filter { it.kind == EffectKind.RITMO }.flatMap { it.ids }.toSet()
            val fixs = td.fixtures.filter { it.id in ritmoIds }
            val homes = HashMap<String, Pair<Int, Int>>()
            // If a fixture is in several rhythm runs, putIfAbsent keeps the home from the first
            // run in arming order.
            runs.filter { it.kind == EffectKind.RITMO }.forEach { r ->
                fixs.forEach { f -> if (f.id in r.ids) homes.putIfAbsent(f.id, r.home(f.id)) }
            }
            SceneLook.pack(fixs, { typeOf(it) }, SceneLook.seedOf(rhythmNow),
                SceneLook.keyOf(rhythmNow), homes, true)
        } else emptyMap()
        val rhythmPt = rhythmNow?.let {
            ShowEngine.rhythmShowTarget(it, td.floorMinX, td.floorMinY,
                td.floorMaxX, td.floorMaxY)
        }
        val followerOn = runs.any { it.kind == EffectKind.SEGUIDOR }
        val followerFrom = if (followerOn)
            followHold ?: followSpot.value
                ?: ((td.floorMinX + td.floorMaxX) / 2f to (td.floorMinY + td.floorMaxY) / 2f)
        else null
        // The elvis chain always ends in a non-null pair, so the assertion holds whenever a
        // follower run exists. When nothing is held or spotted, the spot starts at the floor
        // centre: floor 0..10 by 0..6 gives (5, 3). Storing it makes the next frame continue from
        // that point.
        if (followerOn) followSpot.value = followerFrom!!

        // LinkedHashSet keeps outputs in first-written order without duplicates.
        val written = LinkedHashSet<Int>()
        // Fixed layer order: ritmo > cor > gobo > intensidade > estrobo > movimento.
        for (layer in listOf(EffectLayer.RITMO, EffectLayer.COLOR, EffectLayer.GOBO, EffectLayer.DIMMER, EffectLayer.STROBE, EffectLayer.MOTION)) {
            // Within a layer, runs paint in arming order, so a later run overwrites an earlier one
            // on shared channels.
            for (r in runs.filter { ShowEngine.layerOf(it.kind) == layer }) {
                val fx = fixturesFor(r)
                // Bounds of the run's fixtures.
                val minX = fx.minOfOrNull { it.x } ?: 0f
                val maxX = fx.maxOfOrNull { it.x } ?: 0f
                val minY = fx.minOfOrNull { it.y } ?: 0f
                val maxY = fx.maxOfOrNull { it.y } ?: 0f
                fx.forEachIndexed { i, f ->
                    val ft = typeOf(f) ?: return@forEachIndexed
                    val mine = owned[f.id] ?: emptySet()
                    // Only layers from other runs are passed. Two runs on the same layer do not
                    // list each other.
                    val others = mine - layer
                    // Rhythm runs are scoped by fixture type: index, total and
                    // bounds come from the fixtures of the same type; other
                    // effects use the whole run.
                    val band = if (r.kind == EffectKind.RITMO)
                        fx.filter { it.typeId == f.typeId } else fx
                    val bi = if (r.kind == EffectKind.RITMO)
                        // The band is filtered from fx, which contains f, so the index is found
                        // and bn is at least 1.
                        band.indexOfFirst { it.id == f.id }.coerceAtLeast(0) else i
                    val bn = if (r.kind == EffectKind.RITMO) band.size.coerceAtLeast(1) else fx.size
                    // Located fixtures are left to the locate overlay.
                    if (f.id in located.value) return@forEachIndexed
                    val rowX = if (r.kind == EffectKind.RITMO) {
                        (band.minOfOrNull { it.x } ?: minX) to (band.maxOfOrNull { it.x } ?: maxX)
                    } else minX to maxX
                    val rowY = if (r.kind == EffectKind.RITMO) {
                        (band.minOfOrNull { it.y } ?: minY) to (band.maxOfOrNull { it.y } ?: maxY)
                    } else minY to maxY
                    // The (x,y) target: rhythm → the pulse point; otherwise
                    // the follower spot.
                    val rt = if (r.kind == EffectKind.RITMO) rhythmPt?.first ?: .5f
                             else followerFrom?.first ?: .5f
                    val rtY = if (r.kind == EffectKind.RITMO) rhythmPt?.second ?: .5f
                              else followerFrom?.second ?: .5f
                    if (ShowEngine.renderEffect(
                            live, f, ft, r.kind, phase, bi, bn,
                            r.home(f.id).first, r.home(f.id).second,
                            rowX.first, rowX.second, rowY.first, rowY.second,
                            rt, rtY,
                            if (r.kind == EffectKind.RITMO) rhythmNow else null,
                            if (r.kind == EffectKind.GRADIENTE) gradient.value else null,
                            others, if (r.kind == EffectKind.RITMO) rhythmLooks[f.id] else r.looks[f.id]
                        )
                    ) written.add(f.output)
                }
            }
        }
        // The overlay runs after every layer, so locate levels win over effects.
        paintLocated(written)
        return written
    }

    /** Locate overlay on the live frame: levels come from the held values,
     *  or from `live` when none are held. */
    private fun paintLocated(written: MutableSet<Int>) {
        for (id in located.value) {
            val f = show.value.fixtures.firstOrNull { it.id == id } ?: continue
            val ft = typeOf(f) ?: continue
            // Held values come first. Otherwise the current live values are read; effect painting
            // skipped this fixture, so they were not written by this frame's effects.
            val cur = locateHold[id]
                ?: ShowEngine.read(live, f, ft.channels.size)
            if (ShowEngine.overlay(live, f, ShowEngine.locateLevels(ft, cur), ft)) {
                written.add(f.output)
            }
        }
    }

}
