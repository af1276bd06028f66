package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.EffectKind
import com.telratro.app.show.ExecPad
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine
import com.telratro.app.show.ShowFile
import kotlinx.coroutines.Job

class ShowViewModel(application: Application) : AndroidViewModel(application) {

    private var effectJob: Job? = null

    private var execPadEffects = false

    private var lastEffect: EffectKind? = null

    private val show: MutableState<ShowFile> = mutableStateOf(ShowCatalog.empty())
    private val status: MutableState<String> = mutableStateOf("")

    private val effectFixtureIds = mutableStateOf<Set<String>>(emptySet())

    private val activePads = mutableStateOf<Set<Int>>(emptySet())

    private val revision: MutableIntState = mutableIntStateOf(0)

    private val live = Array(512) { ByteArray(encoder.FRAME_SIZE) }

    private val execUnderlay = Array(512) { ByteArray(encoder.FRAME_SIZE) }

    private var execUnderlayHeld = false

    private val audio = AudioPulse()

    // ---... Ações de posição ---

    /**
     * Remove um [fixtureId] de uma posição já memorizada, sem apagar o restante
     * da cena salva. Só descarta a posição inteira quando era o último aparelho.
     */
    fun removeFromPosition(index: Int, fixtureId: String) {
        if (index !in 0 until 60) return
        val pos = show.value.positions.getOrNull(index) ?: return
        // Mantém os aims de quaisquer OUTROS aparelhos (e descarta aims órfãos
        // de aparelhos já apagados do patch).
        val remainingAims = if (pos.aims.isEmpty()) emptyMap()
            else pos.aims.filterKeys { k -> k != fixtureId && show.value.fixtures.any { it.id == k } }
        // Sem nenhum aparelho restante, a posição inteira é apagada.
        if (remainingAims.isEmpty()) {
            deletePosition(index)
            return
        }
        if (pos.aims.isEmpty()) { deletePosition(index); return }
        // Toda mudança gera um novo ShowFile (imutável), sem mutar o estado atual.
        val positions = show.value.positions.toMutableList()
        // Padding with nulls up to 60 slots lets a slot past the current list end be assigned
        // directly.
        while (positions.size < 60) positions.add(null)
        positions[index] = pos.copy(aims = remainingAims)
        update(show.value.copy(positions = positions))
        status.value = I18n.t("Aparelho removido da posição.")
    }

    // ---... Execuções e grupos ---

    fun saveExecPad(index: Int, name: String = "", sceneId: String? = null, generated: Boolean = false, program: Int = 0): Boolean {
        if (index !in 0 until 10) return false
        val cue = sceneId?.let { id -> show.value.scenes.firstOrNull { it.id == id } }
        // Generated pads carry no effects or effect scope, and saving fails if no levels can be
        // produced.
        val levels = if (generated) generatedLevels(program) ?: return false
            else if (cue != null) LinkedHashMap(cue.levels) else captureLevels(null) ?: return false
        if (levels.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos antes de salvar.")
            return false
        }
        val ids = levels.keys
        val effects = if (generated) emptyList() else cue?.effects ?: sceneEffectsFor(ids)
        // Execução de cue preserva o escopo de Efeitos da cena; sem cue, usa o
        // conjunto atual. Filtra para os aparelhos capturados.
        val scope = if (generated) emptyList() else (cue?.effectFixtures ?: effectFixtureIds.value).filter { it in ids }
        val pads = show.value.execPads.toMutableList()
        while (pads.size < 10) pads.add(null)
        val label = name.trim()
        pads[index] = ExecPad(label, levels, effects, scope)
        update(show.value.copy(execPads = pads))
        // With an empty name the slot number is shown, two digits and 1-based, so index 0 shows as
        // "01".
        val shown = label.ifEmpty { "%02d".format(index + 1) }
        if (generated) overlayGenerated(levels)
        status.value = I18n.t("Execução %s salva.", shown)
        // A pad that is already active is re-applied at once so the new levels take effect.
        if (index in activePads.value) refreshExecLive()
        return true
    }

    fun toggleExecPad(index: Int) {
        val pad = show.value.execPads.getOrNull(index)
        // A pad with no levels counts as unsaved and cannot be switched on.
        if (pad == null || pad.levels.isEmpty()) {
            status.value = I18n.t("Segure o botão para salvar a cena completa atual.")
            return
        }
        val nowActive = index !in activePads.value
        activePads.value = if (nowActive) activePads.value + index else activePads.value - index
        val shown = pad.name.ifBlank { "%02d".format(index + 1) }
        status.value = if (nowActive) I18n.t("Execução %s ativa. Sobrepõe programas e cenas.", shown)
            else I18n.t("Execução %s desativada.", shown)
        refreshExecLive()
    }

    fun deleteExecPad(index: Int) {
        if (index !in 0 until 10) return
        val pads = show.value.execPads.toMutableList()
        while (pads.size < 10) pads.add(null)
        val shown = pads[index]?.name?.trim().orEmpty()
        pads[index] = null
        update(show.value.copy(execPads = pads))
        // Deleting an active pad also drops it from the active set and re-applies the remaining
        // pads.
        if (index in activePads.value) {
            activePads.value = activePads.value - index
            refreshExecLive()
        }
        status.value = I18n.t("Execução %s excluída.", shown.ifEmpty { "%02d".format(index + 1) })
    }

    private fun refreshExecLive() {
        // Ascending index order means a higher-numbered pad is overlaid last and wins on any
        // channel two active pads share.
        val actives = activePads.value.sorted()
            .mapNotNull { i -> show.value.execPads.getOrNull(i)?.takeIf { it.levels.isNotEmpty() } }
        arm(actives.flatMap { it.levels.keys })
        if (actives.isEmpty()) {
            if (execPadEffects) {
                effectJob?.cancel(); effectJob = null
                audio.stop(); lastEffect = null
                publishRuns(emptyList())
                execPadEffects = false
            }
            // When the last pad goes off, the snapshot taken at first activation is written back
            // and released, so the next activation takes a fresh one.
            if (execUnderlayHeld) {
                execUnderlay.forEachIndexed { i, s -> s.copyInto(live[i]) }
                execUnderlayHeld = false
            }
            revision.intValue++
            repush()
            return
        }
        // The first activation snapshots live into execUnderlay. Later refreshes restore live from
        // that snapshot before overlaying, so a pad that was just switched off leaves none of its
        // levels behind.
        if (!execUnderlayHeld) {
            live.forEachIndexed { i, s -> s.copyInto(execUnderlay[i]) }
            execUnderlayHeld = true
        } else {
            execUnderlay.forEachIndexed { i, s -> s.copyInto(live[i]) }
        }
        actives.forEach { pad ->
            pad.levels.forEach { (fixtureId, chans) ->
                show.value.fixtures.firstOrNull { it.id == fixtureId }?.let { fixture ->
                    ShowEngine.overlay(live, fixture, chans.toIntArray(), typeOf(fixture))
                }
            }
        }
        val withEffects = actives.filter { it.effects.isNotEmpty() }
        if (withEffects.isNotEmpty()) {
            // Running effects are cancelled before the pads' effects start, so the pads' effects
            // replace them rather than stacking on them.
            effectJob?.cancel(); effectJob = null
            publishRuns(emptyList())
            withEffects.forEach { pad ->
                val scope = pad.effectFixtures.filter { it in pad.levels.keys }.ifEmpty { pad.levels.keys.toList() }.toSet()
                pad.effects.forEach { kind -> startEffectOn(kind, scope) }
            }
            execPadEffects = true
        } else if (execPadEffects) {
            effectJob?.cancel(); effectJob = null
            audio.stop(); lastEffect = null
            publishRuns(emptyList())
            execPadEffects = false
        }
        revision.intValue++
        repush()
    }

    fun deleteGroup(index: Int) {
        if (index !in 0 until 20) return
        val groups = show.value.groups.toMutableList()
        while (groups.size < 20) groups.add(null)
        val shown = groups[index]?.name?.trim().orEmpty()
        groups[index] = null
        update(show.value.copy(groups = groups))
        status.value = I18n.t("Grupo %s excluído.", shown.ifEmpty { "%02d".format(index + 1) })
    }

}
