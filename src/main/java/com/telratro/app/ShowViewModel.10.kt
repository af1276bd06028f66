package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.EffectKind
import com.telratro.app.show.FixtureType
import com.telratro.app.show.GradientSetup
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine
import com.telratro.app.show.ShowFile
import com.telratro.app.show.Trigger

class ShowViewModel(application: Application) : AndroidViewModel(application) {
    private val show: MutableState<ShowFile> = mutableStateOf(ShowCatalog.empty())
    private val live: Array<ByteArray> =
        Array(ShowFile.UNIVERSES) { ByteArray(ShowFile.CHANNELS_PER_UNIVERSE) }

    private val connected: MutableState<Boolean> = mutableStateOf(false)
    private val status: MutableState<String> = mutableStateOf("")
    private val selected: MutableState<Set<String>> = mutableStateOf<Set<String>>(emptySet())
    private val runningEffects: MutableState<Set<EffectKind>> = mutableStateOf<Set<EffectKind>>(emptySet())
    private val gradient: MutableState<GradientSetup> = mutableStateOf(GradientSetup.default())
    private val effectFixtureIds: MutableState<Set<String>> = mutableStateOf<Set<String>>(emptySet())
    private val colorSlots: MutableState<Map<String, Set<String>>> = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    private val goboSlots: MutableState<Map<String, Set<String>>> = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    private val activeScene: MutableState<String?> = mutableStateOf<String?>(null)
    /**
     * Contador incrementado a cada alteração do live; lido pelas consultas da
     * seleção para que sejam recalculadas.
     */
    private val revision: MutableIntState = mutableIntStateOf(0)

    /** Próximo `order` de cena dentro da coluna — 0 quando a coluna está vazia. */
    private fun nextSceneOrder(column: Int): Int =
        show.value.scenes.filter { it.column == column }.maxOfOrNull { it.order }?.plus(1) ?: 0
    /** Posição no executor; -1 antes da primeira cena. */
    private val cueIndex: MutableIntState = mutableIntStateOf(-1)

    private var effectRuns: List<EffectRun> = emptyList()

    fun applyScene(sceneId: String) {
        val scene = show.value.scenes.firstOrNull { it.id == sceneId } ?: run {
            status.value = I18n.t("Cena não encontrada.")
            return
        }
        arm(scene.levels.keys)
        stopEffect()

        activeScene.value = scene.id
        val connectedOutputs = mutableSetOf<Int>()
        scene.levels.forEach { (fixtureId, values) ->
            show.value.fixtures.firstOrNull { it.id == fixtureId }?.let { fixture ->
                if (ShowEngine.overlay(live, fixture, values.toIntArray(), typeOf(fixture))) {
                    connectedOutputs.add(fixture.output)
                }
            }
        }
        // The live array is not observable state, so this bump is what makes the selection queries
        // recompute after levels change.
        revision.intValue++
        val sent = push(connectedOutputs)

        // Todo efeito salvo volta, no alvo salvo; sem alvo salvo, vale a cena inteira.
        val target = scene.effectFixtures.filter(scene.levels::containsKey).ifEmpty {
            scene.levels.keys.toList()
        }.toSet()
        // The filter calls startEffectOn for each saved effect, and keeps only the ones that
        // report they started.
        val started = scene.effects.filter { startEffectOn(it, target) }
        if (started.isNotEmpty()) {
            val names = started.joinToString(", ") { fx -> ShowCatalog.effectLabel(fx) }
            status.value = if (connected.value) {
                I18n.t("Cena %s. %s.", scene.name, names)
            } else {
                I18n.t("Cena %s. %s só na tela. Conecte na PRO X4 para enviar.", scene.name, names)
            }
            // When any effect started, its status message replaces the plain scene message.
            return
        }
        status.value = when {
            sent -> I18n.t("Cena %s.", scene.name)
            else -> I18n.t("Cena %s montada. Conecte na PRO X4 para enviar.", scene.name)
        }
    }

    fun addTrigger(name: String, sceneId: String) {
        if (show.value.scenes.none { it.id == sceneId }) {
            status.value = I18n.t("Escolha uma cena salva para o programa.")
            return
        }
        val clean = name.trim().ifEmpty { "Programa ${show.value.triggers.size + 1}" }
        update(show.value.copy(triggers = show.value.triggers + Trigger(newId(), clean, sceneId)))
    }

    fun deleteTrigger(triggerId: String) {
        update(show.value.copy(triggers = show.value.triggers.filterNot { it.id == triggerId }))
    }

    fun addCue(sceneId: String) {
        // Unknown scene ids are ignored without a message. The same scene may be queued more than
        // once.
        if (show.value.scenes.none { it.id == sceneId }) return
        update(show.value.copy(cueIds = show.value.cueIds + sceneId))
    }

    fun removeCue(index: Int) {
        val ids = show.value.cueIds.toMutableList()
        if (index !in ids.indices) return
        ids.removeAt(index)
        // This clamps the executor to the shortened list. For example, with 3 cues at index 2,
        // removing one sets the index to 1. An emptied list gives -1, the same as before the first
        // scene.
        if (cueIndex.intValue >= ids.size) cueIndex.intValue = ids.lastIndex
        update(show.value.copy(cueIds = ids))
    }

    fun moveCue(index: Int, delta: Int) {
        val ids = show.value.cueIds.toMutableList()
        val target = index + delta
        if (index !in ids.indices || target !in ids.indices) return
        // Moving is a remove followed by an insert at target. For example, [a,b,c] with index 0
        // and delta 2 becomes [b,c,a]. The executor position is not adjusted.
        val item = ids.removeAt(index)
        ids.add(target, item)
        update(show.value.copy(cueIds = ids))
    }

    fun restartCue() {
        cueIndex.intValue = -1
        status.value = I18n.t("Executor voltou para antes da primeira cena.")
    }

    fun go() {
        val ids = show.value.cueIds
        if (ids.isEmpty()) {
            status.value = I18n.t("Coloque cenas salvas na lista do executor.")
            return
        }
        // The executor stops at the last cue instead of wrapping. From -1, the first go applies
        // index 0.
        if (cueIndex.intValue + 1 >= ids.size) {
            status.value = I18n.t("Última cena da lista. Use voltar ao início para recomeçar.")
            return
        }
        cueIndex.intValue += 1
        applyScene(ids[cueIndex.intValue])
    }

    fun startGradient(setup: GradientSetup) {
        gradient.value = setup
        startEffect(EffectKind.GRADIENTE)
    }

    /**
     * Slots de cor que contêm todos os fixtures selecionados com intensidade.
     */
    fun colorsOnSelection(): Set<String> {
        // Leituras feitas aqui para que o recálculo observe seleção, slots e revisão.
        selected.value
        val slots = colorSlots.value
        revision.intValue
        return namedSlotsOnSelection(slots) { type -> hasIntensity(type) }
    }

    /**
     * Igual a [colorsOnSelection], mas só para fixtures com canal de gobo.
     */
    fun gobosOnSelection(): Set<String> {
        selected.value
        val slots = goboSlots.value
        revision.intValue
        return namedSlotsOnSelection(slots) { type ->
            type.channels.any { it.role == ChannelRole.GOBO }
        }
    }

    /** Base comum de cor e gobo: slots que contêm todos os alvos da seleção. */
    private fun namedSlotsOnSelection(
        slots: Map<String, Set<String>>,
        able: (FixtureType) -> Boolean,
    ): Set<String> {
        val ids = selected.value
        if (ids.isEmpty()) return emptySet()
        // Fixtures without a type, or whose type fails the check, are left out of the comparison
        // instead of blocking it.
        val chosen = show.value.fixtures.filter { it.id in ids && able(typeOf(it) ?: return@filter false) }
        // This check is needed because all() on an empty list is true, which would report every
        // slot as matching.
        if (chosen.isEmpty()) return emptySet()
        return slots.mapNotNull { (name, members) ->
            name.takeIf { chosen.all { it.id in members } }
        }.toSet()
    }

    /** Efeitos idênticos na seleção inteira — nunca a união. */
    fun effectsOnSelection(): Set<EffectKind> {
        // Leituras feitas aqui para que o recálculo observe seleção, efeitos e revisão.
        selected.value
        // effectRuns is a plain field, so these state reads are what let recomposition notice
        // changes to the effects.
        runningEffects.value
        effectFixtureIds.value
        revision.intValue
        val ids = selected.value
        if (ids.isEmpty()) return emptySet()
        return effectRuns.mapNotNull { run ->
            val members = show.value.fixtures.filter {
                it.id in ids && ShowEngine.takesEffect(typeOf(it) ?: return@filter false, run.kind)
            }
            // The kind counts only if every selected fixture able to take it is in that run.
            // Selected fixtures that cannot take it are ignored. An empty member list is rejected
            // so all() cannot pass vacuously.
            run.kind.takeIf { members.isNotEmpty() && members.all { it.id in run.ids } }
        }.toSet()
    }

}
