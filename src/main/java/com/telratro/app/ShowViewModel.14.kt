package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.artnet.ArtNetPackets
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.EffectKind
import com.telratro.app.show.EffectLayer
import com.telratro.app.show.Fixture
import com.telratro.app.show.FixtureType
import com.telratro.app.show.GoboMark
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine
import com.telratro.app.show.ShowFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

// This file shows part 14 of 21 of the ShowViewModel class. The part covers the running
// lighting effects: starting and stopping them, dragging the follow spot, the floor size,
// warnings, universe lookup, reading pan and tilt, and finding gobo marks for fixtures.
// Members declared in other parts and used here:
//   private fun shownIntensity(type: FixtureType, levels: IntArray, base: IntArray): IntArray
//   private fun publishRuns(next: List<EffectRun>)
//   private fun dropIdsFromLayers(ids: Set<String>, layers: Set<EffectLayer>)
//   private fun commitRuns(next: List<EffectRun>)
//   fun paintLayers(phase: Double): Set<Int>
//   fun setPanTilt(pan: Int?, tilt: Int?): Boolean
//   private fun effectTargets(): List<Fixture>
//   private fun typeOf(fixture: Fixture): FixtureType?
//   fun push(outputs: Set<Int>): Boolean
//   private fun repush()
//   private fun update(next: ShowFile, persist: Boolean)
//   fun persistShow()
class ShowViewModel(application: Application) : AndroidViewModel(application) {

    private var effectJob: Job? = null
    private var followHold: Pair<Float, Float>? = null
    private var followShift: Double = 0.0
    private var lastEffect: EffectKind? = null
    private var motionPhase: Double = 0.0
    private var positionJob: Job? = null
    private val show: MutableState<ShowFile> = mutableStateOf(ShowCatalog.empty())
    private val status: MutableState<String>
    private val universes: MutableState<List<Int>>
    private val selected: MutableState<Set<String>>
    private val located: MutableState<Set<String>>
    private val blackout: MutableState<Boolean>
    private val master: MutableIntState
    private val revision: MutableIntState
    private val locatedHouse: MutableState<String?>
    private val scope: CoroutineScope
    private val live: Array<ByteArray>
    private val houseLive: Array<ByteArray>
    private var effectRuns: List<EffectRun>
    private val audio: AudioPulse
    private val followSpot: MutableState<Pair<Float, Float>?>

    private fun restartEffectLoop() {
        // Cancels any earlier loop first, so at most one loop ever animates the runs.
        effectJob?.cancel()
        if (effectRuns.isEmpty()) {
            effectJob = null
            return
        }
        // O quadro inicial sai na hora; o laço anima a partir de `started`.
        push(paintLayers(0.0))
        revision.intValue++
        val started = System.nanoTime()
        effectJob = scope.launch {
            // The loop also ends by itself once effectRuns becomes empty. The check is repeated on
            // every tick, about every 16 ms.
            while (isActive && effectRuns.isNotEmpty()) {
                // Elapsed seconds since started. For example, 1.5e9 ns elapsed gives phase 1.5.
                val phase = (System.nanoTime() - started) / 1_000_000_000.0
                // The revision only bumps when push returns true. The first frame above bumps it
                // unconditionally.
                if (push(paintLayers(phase))) revision.intValue++
                delay(16L)
            }
        }
    }

    fun stopEffect() {
        // Captured before publishRuns empties the list, so the status and revision bump only
        // happen when something was actually running.
        val had = effectRuns.isNotEmpty()
        audio.stop()
        effectJob?.cancel()
        effectJob = null
        positionJob?.cancel()
        lastEffect = null
        publishRuns(emptyList())
        followHold = null
        followShift = 0.0
        followSpot.value = null
        if (had) {
            revision.intValue++
            status.value = I18n.t("Efeito parado. O último quadro continua.")
        }
    }

    /**
     * Para um tipo de efeito só nos aparelhos indicados. Runs que ficam sem
     * aparelho saem da lista; os aparelhos guardam o último quadro.
     */
    private fun stopKindOn(kind: EffectKind, ids: Set<String>) {
        if (ids.isEmpty()) return
        val next = effectRuns.mapNotNull {
            if (it.kind != kind) return@mapNotNull it
            val left = it.ids - ids
            if (left.isEmpty()) null
            else it.copy(ids = left, origins = it.origins - ids)
        }
        // An equal list means no run of this kind held any of the ids. In that case no commit,
        // status or repush happens.
        if (next == effectRuns) return
        commitRuns(next)
        status.value = I18n.t(
            "%s parado nos aparelhos selecionados. O último quadro continua.",
            ShowCatalog.effectLabel(kind),
        )
        repush()
    }

    /**
     * Tira os aparelhos selecionados de todos os efeitos e de todas as
     * camadas. O último quadro continua nos aparelhos.
     */
    fun stopSelectedEffects() {
        val ids = selected.value
        if (ids.isEmpty()) {
            status.value = I18n.t("Selecione os aparelhos para limpar o efeito.")
            return
        }
        // This must be computed before dropIdsFromLayers, which changes the runs. Afterwards it
        // would always be false.
        val touched = effectRuns.any { it.ids.any(ids::contains) }
        dropIdsFromLayers(ids, EffectLayer.entries.toSet())
        status.value = if (touched) I18n.t("Efeito limpo nos aparelhos selecionados. " +
            "O último quadro continua.") else I18n.t("Esses aparelhos não estavam no efeito.")
        repush()
    }

    /**
     * Arrasta o alvo do SEGUIDOR direto no mapa, com o efeito rodando. A
     * trava segura a mira nesse ponto. Um quadro sai na hora do toque,
     * sem esperar o tique do laço.
     */
    fun dragFollow(x: Float, y: Float) {
        // Only the first SEGUIDOR run is steered. Without one, the drag is ignored.
        val run = effectRuns.firstOrNull { it.kind == EffectKind.SEGUIDOR } ?: return
        val deck = show.value
        val clamped = Pair(
            x.coerceIn(deck.floorMinX + 0.04f, deck.floorMaxX - 0.04f),
            y.coerceIn(deck.floorMinY + 0.04f, deck.floorMaxY - 0.04f),
        )
        // The held point stays in place until releaseFollow clears it.
        followHold = clamped
        followSpot.value = clamped           // a mira-luz no mapa segue o dedo
        revision.intValue++
        val sent = LinkedHashSet<Int>()
        for (fixture in show.value.fixtures) {
            if (fixture.id !in run.ids) continue
            val type = typeOf(fixture) ?: continue
            // The frame uses the stored motionPhase, not the wall clock, so the rest of the motion
            // does not jump while dragging.
            val painted = ShowEngine.renderEffect(live, fixture, type, EffectKind.SEGUIDOR,
                motionPhase, 0, 1,
                followX = clamped.first, followY = clamped.second)
            if (painted) sent += fixture.output
        }
        // Only outputs that were actually painted are sent. No push happens when none were.
        if (sent.isNotEmpty()) push(sent)
    }

    fun releaseFollow() {
        followHold = null
    }

    /**
     * Ajusta as quinas do piso. Cada lado fica entre -2 e 3, e o piso nunca
     * fica menor que `minSpan`: o lado que mais se moveu é o que cede.
     */
    fun setFloor(minX: Float, minY: Float, maxX: Float, maxY: Float, persist: Boolean = false) {
        val minSpan = 0.35f   // encolher demais junta as quinas num ponto só
        val base = show.value
        var nextMinX = minX.coerceIn(-2f, 3f)
        var nextMaxX = maxX.coerceIn(-2f, 3f)
        var nextMinY = minY.coerceIn(-2f, 3f)
        var nextMaxY = maxY.coerceIn(-2f, 3f)
        // When the sides cross or get closer than minSpan, the side that moved more from the
        // stored floor is pulled back. For example, with a stored floor of 0..1 and an input of
        // 0.9..1, minX moved 0.9 and maxX moved 0, so minX becomes 1 − 0.35 = 0.65. A tie moves
        // the min side.
        if (nextMaxX < nextMinX + minSpan) {
            if (abs(nextMinX - base.floorMinX) >= abs(nextMaxX - base.floorMaxX)) nextMinX = nextMaxX - minSpan
            else nextMaxX = nextMinX + minSpan
        }
        // Same rule on the Y axis. It works independently of X, so one call can fix both axes.
        if (nextMaxY < nextMinY + minSpan) {
            if (abs(nextMinY - base.floorMinY) >= abs(nextMaxY - base.floorMaxY)) nextMinY = nextMaxY - minSpan
            else nextMaxY = nextMinY + minSpan
        }
        update(show.value.copy(floorMinX = nextMinX, floorMinY = nextMinY, floorMaxX = nextMaxX, floorMaxY = nextMaxY), persist)
        // Keeps the follow marker inside the new floor with the same 0.04 margin that dragFollow
        // uses. Otherwise a shrinking floor would leave it outside the map.
        followSpot.value?.let {
            followSpot.value = Pair(it.first.coerceIn(nextMinX + 0.04f, nextMaxX - 0.04f),
                                    it.second.coerceIn(nextMinY + 0.04f, nextMaxY - 0.04f))
        }
        revision.intValue++
    }
    fun commitFloor() = persistShow()

    fun warnings(): List<String> {
        val types = show.value.types.associateBy { it.id }
        return ShowEngine.warnings(show.value.fixtures, types)
    }

    /** Universo da saída: o configurado, ou o de fábrica quando não há. */
    fun universeOf(output: Int): Int {
        val value = universes.value
        // Outputs beyond the configured list fall back to FACTORY_UNIVERSES. An output beyond that
        // array too throws an index exception.
        return if (output in value.indices) value[output]
        else ArtNetPackets.FACTORY_UNIVERSES[output]
    }

    /**
     * Lê pan e tilt atuais dos alvos do efeito. O primeiro valor achado de
     * cada papel vale; o que faltar fica em 127. Sem nenhum dos dois, null.
     */
    fun readPosition(): Pair<Int, Int>? {
        var pan: Int? = null
        var tilt: Int? = null
        for (fixture in effectTargets()) {
            val type = typeOf(fixture) ?: continue
            val levels = ShowEngine.read(live, fixture, type.channels.size)
            type.channels.forEachIndexed { index, channel ->
                val value = levels.getOrElse(index) { 0 }
                if (channel.role == ChannelRole.PAN && pan == null) pan = value
                if (channel.role == ChannelRole.TILT && tilt == null) tilt = value
            }
            // Stops once both roles are found. Later targets never override the first values.
            if (pan != null && tilt != null) break
        }
        if (pan == null && tilt == null) return null
        // A missing role is filled with 127, but only when the other role was found.
        return Pair(pan ?: 127, tilt ?: 127)
    }

    fun applyPanTilt(pan: Int, tilt: Int): Boolean = setPanTilt(pan, tilt)

    fun structureSwatch(fixture: Fixture): IntArray {
        // Leituras para o Compose recompor quando esses estados mudarem.
        revision.intValue
        master.intValue
        blackout.value
        locatedHouse.value
        // The located house fixture always shows full white, whatever its levels are.
        if (locatedHouse.value == fixture.id) return intArrayOf(255, 255, 255)
        val type = show.value.houseTypes.firstOrNull { it.id == fixture.typeId }
            ?: return intArrayOf(0, 0, 0)
        // An output with no houseLive buffer shows black instead of throwing.
        if (fixture.output !in houseLive.indices) return intArrayOf(0, 0, 0)
        val levels = ShowEngine.read(houseLive, fixture, type.channels.size)
        return shownIntensity(type, levels, ShowEngine.levelsRgb(type, levels))
    }

    /**
     * Marca do gobo de um aparelho da casa: o passo do canal GOBO mais
     * próximo do nível atual (ou o gobo de catálogo mais próximo, sem passos).
     */
    fun structureGobo(fixture: Fixture): GoboMark? {
        // Leituras para o Compose recompor quando esses estados mudarem.
        revision.intValue
        locatedHouse.value
        if (locatedHouse.value == fixture.id) return GoboMark.ABERTO
        val type = show.value.houseTypes.firstOrNull { it.id == fixture.typeId } ?: return null
        val index = type.channels.indexOfFirst { it.role == ChannelRole.GOBO }
        if (index < 0) return null
        if (fixture.output !in houseLive.indices) return null
        val levels = ShowEngine.read(houseLive, fixture, type.channels.size)
        // A missing channel reads as 0. The level is clamped to 0..255 before the nearest match is
        // taken.
        val level = levels.getOrElse(index) { 0 }.coerceIn(0, 255)
        val steps = type.channels[index].steps
        // Without steps, the nearest catalog gobo by DMX value is used instead.
        val name = if (steps.isEmpty()) {
            ShowCatalog.gobos.minByOrNull { abs(it.dmx - level) }?.name
        } else {
            steps.minByOrNull { abs(it.dmx - level) }?.name
        }
        // The chosen name is looked up again in the catalog. A step name with no catalog entry
        // yields null.
        return ShowCatalog.gobos.firstOrNull { it.name == name }?.mark
    }

    /**
     * Marca do gobo de um aparelho do show, lida do quadro ao vivo pelo
     * mesmo critério de `structureGobo`.
     */
    fun fixtureGobo(fixture: Fixture): GoboMark? {
        // Leituras para o Compose recompor quando esses estados mudarem.
        revision.intValue
        located.value
        // Located show fixtures always show ABERTO, whatever level the gobo channel has.
        if (fixture.id in located.value) return GoboMark.ABERTO
        val type = typeOf(fixture) ?: return null
        val index = type.channels.indexOfFirst { it.role == ChannelRole.GOBO }
        if (index < 0) return null
        val levels = ShowEngine.read(live, fixture, type.channels.size)
        val level = levels.getOrElse(index) { 0 }.coerceIn(0, 255)
        val steps = type.channels[index].steps
        val name = if (steps.isEmpty()) {
            ShowCatalog.gobos.minByOrNull { abs(it.dmx - level) }?.name
        } else {
            steps.minByOrNull { abs(it.dmx - level) }?.name
        }
        return ShowCatalog.gobos.firstOrNull { it.name == name }?.mark
    }
}
