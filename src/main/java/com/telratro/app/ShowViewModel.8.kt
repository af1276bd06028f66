package com.telratro.app

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.EffectKind
import com.telratro.app.show.SceneLook
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShowViewModel(application: Application) : AndroidViewModel(application) {
    // The current show.
    private val show = mutableStateOf(ShowCatalog.empty())
    private val status = mutableStateOf("")
    private val selected = mutableStateOf(emptySet<String>())
    private val runningEffects = mutableStateOf(emptySet<EffectKind>())
    private val effectFixtureIds = mutableStateOf(emptySet<String>())
    private val activeColor = mutableStateOf(ShowCatalog.colors.first().name)
    private val activeScene = mutableStateOf<String?>(null)
    // Which column the automatic scene advance follows.
    private val runningProgram = mutableStateOf(1)
    // What the screen last put on the rig, per output.
    private val live = Array(BuildConfig.WIFI_OUTPUTS) { ByteArray(512) }
    // Bumped whenever the live mirror changes.
    private val revision = mutableIntStateOf(0)
    private var autoJob: Job? = null
    private val autoScenes = mutableStateOf(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var effectRuns: List<EffectRun> = emptyList()

    /** Regrava a cena com os níveis capturados (ou gerados) por cima dos que ela já tinha. */
    fun replaceScene(sceneId: String, generated: Boolean): Boolean {
        val currentShow = show.value
        val scene = currentShow.scenes.firstOrNull { it.id == sceneId } ?: return false
        val selection = selected.value
        val incoming = (if (generated) generatedLevels(scene.column) else captureLevels(selection)) ?: return false
        // Incoming fixtures overwrite their own levels. Fixtures not captured keep what the scene
        // already had.
        val nextLevels = LinkedHashMap(scene.levels).also { levels -> incoming.forEach { (id, values) -> levels[id] = values } }
        // Effect fixtures the scene already had, outside the selection, that are still in the scene.
        val keptEffectFixtures = if (generated) emptyList() else scene.effectFixtures.filter { it !in selection && nextLevels.containsKey(it) }
        // Only effect fixtures inside the selection are added to the scene.
        val selectedEffectFixtures = if (generated) emptyList() else effectFixtureIds.value.filter(selection::contains)
        val nextEffectFixtures = (keptEffectFixtures + selectedEffectFixtures).distinct()
        // The scene's old effects survive only while some of its effect fixtures remain outside
        // the selection. Effects of the selection are added, without duplicates.
        val nextEffects = if (generated) emptyList() else (if (keptEffectFixtures.isNotEmpty()) scene.effects else emptyList()).plus(sceneEffectsFor(selection)).distinct()
        val scenes = currentShow.scenes.map { saved ->
            if (saved.id != sceneId) saved else saved.copy(levels = nextLevels, effects = nextEffects, effectFixtures = nextEffectFixtures)
        }
        update(currentShow.copy(scenes = scenes))
        activeScene.value = sceneId
        if (generated) {
            // Only generated levels need sending, because captured levels were read from what is
            // already live.
            overlayGenerated(incoming)
        }
        status.value = if (generated) I18n.t("Cena %s gerada.", scene.name)
        else I18n.t("Cena %s atualizada nos aparelhos selecionados.", scene.name)
        return true
    }

    private fun generatedLevels(column: Int): LinkedHashMap<String, List<Int>>? {
        if (show.value.fixtures.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos antes de gerar uma cena.")
            return null
        }
        // gera a partir da última cena do mesmo programa
        return SceneLook.listed(
            SceneLook.apart(
                show.value.fixtures, { fixture -> typeOf(fixture) },
                show.value.scenes.filter { it.column == column }.maxByOrNull { it.order }?.levels.orEmpty(),
            ),
        )
    }

    /** Aplica os níveis gerados ao vivo e envia as saídas alteradas. */
    private fun overlayGenerated(levels: Map<String, List<Int>>) {
        val changed = mutableSetOf<Int>()
        levels.forEach { (id, values) ->
            show.value.fixtures.firstOrNull { it.id == id }?.let { fixture ->
                if (ShowEngine.overlay(live, fixture, values.toIntArray(), typeOf(fixture))) changed += fixture.output
            }
        }
        // The revision is bumped even when no output changed.
        revision.intValue += 1
        push(changed)
    }

    private fun captureLevels(only: Set<String>? = null): LinkedHashMap<String, List<Int>>? {
        if (show.value.fixtures.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos antes de salvar uma cena.")
            return null
        }
        // Without a selection, every fixture of the show is captured.
        val fixtures = show.value.fixtures.filter { only == null || it.id in only }
        if (fixtures.isEmpty()) {
            status.value = I18n.t("Selecione os aparelhos.")
            return null
        }
        // Fixtures painted by a running colour effect are saved in the active colour.
        val swatch = ShowCatalog.colors.firstOrNull { it.name == activeColor.value }
        val colorRuns = runningEffects.value.any(ShowEngine::paintsColor)
        val engaged = if (colorRuns) effectRuns.filter { ShowEngine.paintsColor(it.kind) }.flatMap { it.ids }.toSet() else emptySet()
        // Fixtures driven by a motion or RITMO effect are saved at that effect's home position.
        val parkedMotion = HashMap<String, EffectRun>()
        // When a fixture is in several motion runs, putIfAbsent keeps the first run for its home
        // position.
        effectRuns.filter { ShowEngine.isMotion(it.kind) || it.kind == EffectKind.RITMO }.forEach { run -> run.ids.forEach { parkedMotion.putIfAbsent(it, run) } }

        val levels = LinkedHashMap<String, List<Int>>()
        fixtures.forEach { fixture ->
            val type = typeOf(fixture) ?: return@forEach
            // Starts from what is live on the rig.
            val captured = ShowEngine.read(live, fixture, type.channels.size)
            parkedMotion[fixture.id]?.let { run ->
                val home = run.home(fixture.id)
                type.channels.forEachIndexed { index, channel ->
                    if (index >= captured.size) return@forEachIndexed
                    when (channel.role) {
                        ChannelRole.PAN -> captured[index] = home.first
                        ChannelRole.TILT -> captured[index] = home.second
                        else -> {}
                    }
                }
            }
            // The swatch overrides only the colour roles. Other channels keep their live values.
            if (colorRuns && fixture.id in engaged && swatch != null) {
                type.channels.forEachIndexed { index, channel ->
                    if (index >= captured.size) return@forEachIndexed
                    val parked = when (channel.role) {
                        ChannelRole.RED -> swatch.red
                        ChannelRole.GREEN -> swatch.green
                        ChannelRole.BLUE -> swatch.blue
                        ChannelRole.WHITE -> swatch.white
                        ChannelRole.AMBER -> swatch.amber
                        else -> null
                    }
                    if (parked != null) captured[index] = parked
                }
            }
            // RESET channels are always saved as 0.
            type.channels.forEachIndexed { index, channel ->
                if (index < captured.size && channel.role == ChannelRole.RESET) {
                    captured[index] = 0
                }
            }
            levels[fixture.id] = captured.toList()
        }
        return levels
    }

    // Kinds of the running effects that drive any of the given fixtures.
    private fun sceneEffectsFor(ids: Set<String>): List<EffectKind> =
        if (ids.isEmpty()) emptyList()
        else effectRuns.filter { run -> run.ids.any(ids::contains) }.map { it.kind }.distinct()
    /** Regrava SÓ o tempo e a pausa de uma cena, sem recapturar luz. */
    fun updateSceneTiming(sceneId: String, seconds: Int, pause: Int) {
        // Values are clamped to 0..999, so 1200 is stored as 999 and -3 as 0.
        val cleanSeconds = seconds.coerceIn(0, 999)
        val cleanPause = pause.coerceIn(0, 999)
        val currentShow = show.value
        val current = currentShow.scenes.firstOrNull { it.id == sceneId } ?: return
        // Nothing is written when the clamped values match what is saved.
        if (current.seconds == cleanSeconds && current.pause == cleanPause) return
        val scenes = currentShow.scenes.map { saved ->
            if (saved.id == sceneId) saved.copy(seconds = cleanSeconds, pause = cleanPause) else saved
        }
        update(currentShow.copy(scenes = scenes))
    }

    fun stepScene(column: Int, sceneId: String?, forward: Boolean): String? {
        // A manual step always cancels the automatic advance first.
        stopSceneAuto()
        val scenes = scenesIn(column)
        if (scenes.isEmpty()) {
            status.value = I18n.t("Esse programa não tem cenas.")
            return null
        }
        val index = scenes.indexOfFirst { it.id == sceneId }
        // With no known current scene, forward starts at the first scene and backward at the last.
        val wanted = if (index < 0) { if (forward) scenes.first() else scenes.last() }
            else if (forward) scenes.getOrNull(index + 1) else scenes.getOrNull(index - 1)
        if (wanted == null) {
            status.value = I18n.t(if (forward) "Última cena do programa." else "Primeira cena do programa.")
            // At either end the position stays where it was, so the caller keeps the same id.
            return sceneId
        }
        applyScene(wanted.id)
        return wanted.id
    }

    fun startSceneAuto(column: Int, fromSceneId: String?) {
        stopSceneAuto()
        val scenes = scenesIn(column)
        if (scenes.isEmpty()) {
            status.value = I18n.t("Esse programa não tem cenas.")
            return
        }
        autoScenes.value = true
        runningProgram.value = column
        autoJob = scope.launch {
            var current = fromSceneId
            // Checked once per scene, so clearing autoScenes ends the loop only after the current
            // wait.
            while (autoScenes.value) {
                val list = scenesIn(column)
                // If every scene of the column is removed while running, the job ends on its own.
                if (list.isEmpty()) return@launch
                // When current is null or no longer in the list, indexOfFirst gives -1, so the
                // advance starts at the first scene. After the last scene it wraps back to the
                // first.
                val next = list.getOrNull(list.indexOfFirst { it.id == current } + 1) ?: list.first()
                current = next.id
                applyScene(next.id)
                // Seconds are held to at least 1 so the loop always waits between scenes. For
                // example, seconds 5 and pause 2 wait 7000 ms before the next scene.
                delay((next.seconds.coerceAtLeast(1) * 1000L) + (next.pause.coerceAtLeast(0) * 1000L))
            }
        }
    }

}
