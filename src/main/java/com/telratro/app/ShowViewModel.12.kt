package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.EffectKind
import com.telratro.app.show.EffectLayer
import com.telratro.app.show.Fixture
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine
import kotlinx.coroutines.Job

// View model that drives the show: keeps the fixture and effect state in sync and
// updates the colour, gobo, effect and motion bookkeeping.
class ShowViewModel(application: Application) : AndroidViewModel(application) {

    // Estado observável pela UI.
    private val show = mutableStateOf(ShowCatalog.empty())
    private val status = mutableStateOf(I18n.t("Pronto."))

    // Grupo de cor e de gobo ativos.
    private val activeColor = mutableStateOf<String?>(null)
    private val activeGobo = mutableStateOf<String?>(null)
    /** Grupos de cor: nome → ids dos aparelhos daquela cor. */
    private val colorSlots = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    /** Grupos de gobo: nome → ids dos aparelhos naquele gobo. */
    private val goboSlots = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    private val revision = mutableIntStateOf(0)

    // Saída viva: um buffer de DMX por saída da rede.
    private val live: Array<ByteArray> = Array(DEVICE_RDM_SLOTS) { ByteArray(512) }

    private var effectJob: Job? = null
    /** Loops dos efeitos ativos. */
    private var effectRuns: List<EffectRun> = emptyList()

    /** Áudio do efeito de ritmo. */
    private val audio = AudioPulse(application)

    /** Origem de pan/tilt do efeito de movimento dos alvos. */
    private var motionOriginPan = 0
    private var motionOriginTilt = 0

    /** Ponto do grupo seguidor no mapa; nulo sem o efeito seguidor. */
    private val followSpot = mutableStateOf<Pair<Float, Float>?>(null)
    private var followHold: Pair<Float, Float>? = null
    /** Deslocamento atual do seguidor. */
    private var followShift = 0.0

    /**
     * Aplica o novo conjunto de loops: limpa o estado dos efeitos que saíram,
     * publica os runs e reinicia (ou para) o loop de efeitos.
     */
    private fun commitRuns(next: List<EffectRun>) {
        // Música saiu? Para o áudio.
        if (next.none { it.kind == EffectKind.RITMO }) audio.stop()
        // Seguidor saiu? Limpa o ponto.
        if (next.none { it.kind == EffectKind.SEGUIDOR }) {
            followHold = null
            followSpot.value = null
            followShift = 0.0
        }
        // Nenhum efeito na camada de cor/gobo? Limpa o grupo ativo.
        if (next.none { ShowEngine.layerOf(it.kind) == EffectLayer.COLOR }) {
            activeColor.value = null
        }
        if (next.none { ShowEngine.layerOf(it.kind) == EffectLayer.GOBO }) {
            activeGobo.value = null
        }
        publishRuns(next)
        when {
            // An empty run list cancels the loop and drops the job. Any other list restarts the
            // loop with the new runs.
            next.isEmpty() -> { effectJob?.cancel(); effectJob = null }
            else -> restartEffectLoop()
        }
        revision.intValue++
    }

    /** Aparelhos de um grupo de cor. */
    fun fixturesInColor(name: String): List<Fixture> {
        revision.intValue // lido para recompor quando a revisão muda
        val ids = colorSlots.value[name].orEmpty()
        return show.value.fixtures.filter { it.id in ids }
    }

    /** Aparelhos de um grupo de gobo. */
    fun fixturesInGobo(name: String): List<Fixture> {
        revision.intValue
        val ids = goboSlots.value[name].orEmpty()
        return show.value.fixtures.filter { it.id in ids }
    }

    /** Aparelhos de um efeito em curso. */
    fun fixturesInEffect(kind: EffectKind): List<Fixture> {
        // effectRuns is a plain var, not observable state, so this revision read is the only thing
        // that makes callers recompute after commitRuns.
        revision.intValue
        val ids = effectRuns.firstOrNull { it.kind == kind }?.ids.orEmpty()
        return show.value.fixtures.filter { it.id in ids }
    }

    /** Tira o aparelho da COR: apaga as cores (RGB/branco/âmbar) e sai do
     *  grupo. */
    fun removeFromColor(name: String, fixtureId: String) {
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return
        val type = typeOf(fixture) ?: return
        val colorRoles = setOf(
            ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE,
            ChannelRole.WHITE, ChannelRole.AMBER,
        )
        val levels = ShowEngine.read(live, fixture, type.channels.size)
        // && short-circuits: the buffer is overlaid only when a colour channel was cleared, and
        // sent only when the overlay reports a change. The slot is stripped either way.
        if (ShowEngine.clearChannels(type, levels, colorRoles) &&
            ShowEngine.overlay(live, fixture, levels, type)) {
            push(setOf(fixture.output))
        }
        // The id leaves every colour group, not only the one named, and groups left empty are
        // dropped.
        stripNamedSlot(colorSlots, setOf(fixtureId))
        // When the active group empties, the first remaining group becomes active, or null if none
        // is left.
        if (colorSlots.value[name].isNullOrEmpty() && activeColor.value == name) {
            activeColor.value = colorSlots.value.keys.firstOrNull()
        }
        revision.intValue++
        status.value = I18n.t("Aparelho removido da cor.")
    }

    /** Tira o aparelho do GOBO: pinta o gobo 0 e sai do grupo. */
    fun removeFromGobo(name: String, fixtureId: String) {
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return
        val type = typeOf(fixture) ?: return
        val levels = ShowEngine.read(live, fixture, type.channels.size)
        if (ShowEngine.paintGobo(type, levels, 0) &&
            ShowEngine.overlay(live, fixture, levels, type)) {
            push(setOf(fixture.output))
        }
        stripNamedSlot(goboSlots, setOf(fixtureId))
        if (goboSlots.value[name].isNullOrEmpty() && activeGobo.value == name) {
            activeGobo.value = goboSlots.value.keys.firstOrNull()
        }
        revision.intValue++
        status.value = I18n.t("Aparelho removido do gobo.")
    }

    /** Tira o aparelho de um EFEITO; um run que fica vazio sai do loop. */
    fun removeFromEffect(kind: EffectKind, fixtureId: String) {
        val remaining = effectRuns.mapNotNull { run ->
            if (run.kind != kind) run
            else {
                // A run left with no ids is dropped. Otherwise the fixture's origin entry is
                // removed along with its id.
                val ids = run.ids - fixtureId
                if (ids.isEmpty()) null
                else run.copy(ids = ids, origins = run.origins - fixtureId)
            }
        }
        // Returns without commit or status when nothing changed: the kind has no run, or the
        // fixture isn't in it. A run whose ids don't contain the fixture is copied with equal
        // fields, so the lists compare equal.
        if (remaining == effectRuns) return
        commitRuns(remaining)
        status.value = I18n.t("Aparelho removido do efeito.")
    }

    /** Põe os ids no grupo nomeado, tirando-os dos outros grupos; grupos que
     *  ficam vazios somem. */
    private fun putNamedSlot(
        state: MutableState<Map<String, Set<String>>>,
        name: String,
        ids: Set<String>,
    ) {
        // Example: {A:{1,2}, B:{3}} with name B and ids {1,2} gives {B:{3,1,2}}. A loses both ids
        // and is removed.
        val slots = state.value
            .mapValues { (_, v) -> v - ids }
            .filterValues { it.isNotEmpty() }
            .toMutableMap()
        slots[name] = (slots[name] ?: emptySet()) + ids
        state.value = slots
    }

    private fun stripNamedSlot(
        state: MutableState<Map<String, Set<String>>>,
        ids: Set<String>,
    ) {
        // An empty id set returns early and leaves the map untouched.
        if (ids.isEmpty()) return
        state.value = state.value
            .mapValues { (_, v) -> v - ids }
            .filterValues { it.isNotEmpty() }
    }

    /** Ids com efeito rodando numa CAMADA. */
    private fun idsOnLayer(layer: EffectLayer): Set<String> =
        effectRuns.filter { ShowEngine.layerOf(it.kind) == layer }
            .flatMap { it.ids }.toSet()

    /**
     * Primeiro run de movimento (ou ritmo) que inclui algum dos alvos, ou
     * nulo se não houver.
     */
    private fun motionRunForTargets(): EffectRun? {
        val targetIds = effectTargets().map { it.id }.toSet()
        return effectRuns.firstOrNull { run ->
            (ShowEngine.isMotion(run.kind) || run.kind == EffectKind.RITMO) &&
                run.ids.any { it in targetIds }
        }
    }

    /**
     * Move a origem dos runs de movimento (ou ritmo) que incluem algum alvo
     * para o novo pan/tilt (limitado a 0..255), inclusive a origem de cada
     * alvo dentro do run; um valor nulo mantém o atual.
     */
    private fun updateMotionOrigin(pan: Int?, tilt: Int?) {
        val targetIds = effectTargets().map { it.id }.toSet()
        effectRuns = effectRuns.map { run ->
            if ((ShowEngine.isMotion(run.kind) || run.kind == EffectKind.RITMO) &&
                run.ids.any { it in targetIds }) {
                // Clamped to one DMX byte: 300 becomes 255, -5 becomes 0. Null keeps the run's
                // current value.
                val p = pan?.coerceIn(0, 255)
                val t = tilt?.coerceIn(0, 255)
                run.copy(
                    originPan = p ?: run.originPan,
                    originTilt = t ?: run.originTilt,
                    origins = run.origins.mapValues { (id, o) ->
                        if (id in targetIds) (p ?: o.first) to (t ?: o.second) else o
                    },
                )
            } else run
        }
        // Mantém a origem exibida igual à do run de movimento dos alvos.
        motionRunForTargets()?.let {
            motionOriginPan = it.originPan
            motionOriginTilt = it.originTilt
        }
    }

}
