package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.SavedScene
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ShowViewModel(application: Application) : AndroidViewModel(application) {
    internal var autoJob: Job? = null
    private var strobeJob: Job? = null
    private val show = mutableStateOf(ShowCatalog.empty())
    private val connected: MutableState<Boolean>
    private val status: MutableState<String>
    private val copiedSceneId: MutableState<String?>
    private val effectSpeed: MutableState<Float>
    private val rhythmSensitivity: MutableIntState
    private val blackout: MutableState<Boolean>
    private val master: MutableIntState
    private val smoke: MutableIntState
    private val strobe: MutableIntState
    private val runningProgram: MutableState<Int?>
    val revision: MutableIntState
    private val cueIndex: MutableIntState
    private val autoScenes: MutableState<Boolean>
    private val scenePlayback: MutableState<ScenePlayback?>
    private val scope: CoroutineScope
    private val audio: AudioPulse

    fun stopSceneAuto() {
        // The field is cleared before cancelling, and the playback flags are reset even when no
        // job is running.
        val job = autoJob
        autoJob = null
        scenePlayback.value = null
        autoScenes.value = false
        runningProgram.value = null
        job?.cancel()
    }

    fun setBlackout(enabled: Boolean) {
        blackout.value = enabled
        revision.intValue++
        repush()
        status.value = when {
            !connected.value && enabled -> I18n.t("Blackout. Sem conexão com a interface.")
            !connected.value -> I18n.t("Blackout desligado. Sem conexão com a interface.")
            enabled -> I18n.t("Blackout.")
            else -> I18n.t("Blackout desligado.")
        }
    }

    fun setMaster(level: Int) {
        master.intValue = level.coerceIn(0, 255)
        revision.intValue++
        repush()
    }

    fun setSmoke(level: Int) {
        smoke.intValue = level.coerceIn(0, 255)
        repush()
    }

    fun setStrobe(level: Int) {
        strobe.intValue = level.coerceIn(0, 255)
        // Only run the ~30 Hz flicker loop when strobe is on and some fixture
        // has a strobe channel.
        val hasStrobeFixture = strobe.intValue > 0 && show.value.fixtures.any { fixture ->
            typeOf(fixture)?.channels?.any { it.role == ChannelRole.STROBE } == true
        }
        // With no loop running, revision is bumped once so the new level is redrawn.
        if (!hasStrobeFixture) {
            strobeJob?.cancel(); strobeJob = null
            revision.intValue++
        } else if (strobeJob?.isActive != true) {
            strobeJob = scope.launch { while (isActive) { revision.intValue++; delay(33) } }
        } else {
            revision.intValue++
        }
        repush()
    }

    fun setEffectSpeed(level: Int) {
        val value = level.coerceIn(0, 255)
        // This is a piecewise linear map. 0 gives 0.2, 64 gives 0.6, 128 gives 1.0 and 255 gives
        // 4.0.
        effectSpeed.value = if (value <= 128) {
            0.2f + (value / 128f) * 0.8f
        } else {
            1f + ((value - 128) / 127f) * 3f
        }
    }

    fun setRhythmSensitivity(level: Int) {
        rhythmSensitivity.intValue = level.coerceIn(0, 255)
        audio.setSensitivity(rhythmSensitivity.intValue)
    }

    internal fun scenesIn(column: Int) = show.value.scenes
        .filter { it.column == column }
        .sortedBy { it.order }

    fun renameColumn(column: Int, name: String): Boolean {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) {
            status.value = I18n.t("Informe o nome do programa.")
            return false
        }
        // Map plus overwrites any earlier name for this column.
        update(show.value.copy(columnNames = show.value.columnNames + (column to cleanName)))
        status.value = I18n.t("Programa %s.", cleanName)
        return true
    }

    /**
     * Unknown ids are ignored. A move within one column renumbers that column once. A move across
     * columns renumbers the source column without the scene and the target column with it. Scenes
     * are matched by id, so the moving scene comes only from the target list.
     */
    fun moveScene(sceneId: String, column: Int, index: Int) {
        val current = show.value
        val moving = current.scenes.firstOrNull { it.id == sceneId } ?: return
        val sourceColumn = moving.column
        val updatedScenes = when (sourceColumn) {
            column -> moveSceneOrdered(current, column, index, moving, sceneId, column)
            else -> moveSceneOrdered(current, column, index, moving, sceneId, sourceColumn) +
                moveSceneOrdered(current, column, index, moving, sceneId, column)
        }.associateBy { it.id }
        // Scenes in untouched columns keep their objects and order values.
        val scenes = current.scenes.map { scene -> updatedScenes[scene.id] ?: scene }
        update(current.copy(scenes = scenes))
    }

    private fun moveSceneOrdered(
        current: ShowFile,
        targetColumn: Int,
        targetIndex: Int,
        moving: SavedScene,
        sceneId: String,
        column: Int
    ): List<SavedScene> {
        // The moving scene is filtered out first, so it is counted only once when reinserted.
        val scenes = current.scenes
            .filter { it.column == column && it.id != sceneId }
            .sortedBy { it.order }
            .toMutableList()
        if (column == targetColumn) {
            // The index is clamped. With three other scenes, an index of 10 appends at position 3,
            // and -1 inserts at 0.
            scenes.add(targetIndex.coerceIn(0, scenes.size), moving)
        }
        // Orders are rewritten as 0..n-1, which closes any gaps left by earlier deletes.
        return scenes.mapIndexed { index, scene ->
            scene.copy(column = column, order = index)
        }
    }

    fun renameScene(sceneId: String, name: String): Boolean {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return false
        val current = show.value
        val scene = current.scenes.firstOrNull { it.id == sceneId } ?: return false
        // An unchanged name counts as success and skips the update.
        if (scene.name == cleanName) return true
        val scenes = current.scenes.map { item ->
            if (item.id == sceneId) item.copy(name = cleanName) else item
        }
        update(current.copy(scenes = scenes))
        return true
    }

    fun copyScene(sceneId: String) {
        val scene = show.value.scenes.firstOrNull { it.id == sceneId } ?: return
        copiedSceneId.value = scene.id
        status.value = I18n.t("Cena %s copiada.", scene.name)
    }

    fun pasteScene(column: Int): Boolean {
        // The source is looked up at paste time, so edits made after copying are included.
        val source = show.value.scenes.firstOrNull { it.id == copiedSceneId.value } ?: run {
            status.value = I18n.t("Copie uma cena antes de colar.")
            return false
        }
        val copied = source.copy(
            id = newId(),
            column = column,
            order = nextSceneOrder(column)
        )
        update(show.value.copy(scenes = show.value.scenes + copied))
        status.value = I18n.t("Cena %s colada.", copied.name)
        return true
    }

    fun deleteScene(sceneId: String) {
        val current = show.value
        val scenes = current.scenes.filterNot { it.id == sceneId }
        val triggers = current.triggers.filterNot { it.sceneId == sceneId }
        val cueIds = current.cueIds.filterNot { it == sceneId }
        update(current.copy(scenes = scenes, triggers = triggers, cueIds = cueIds))
        // The check uses the old cue list, because after removal the same index would point at a
        // different cue. -1 makes getOrNull find no current cue.
        if (sceneId == current.cueIds.getOrNull(cueIndex.intValue)) cueIndex.intValue = -1
        // The clipboard is cleared so a later paste reports that nothing is copied.
        if (copiedSceneId.value == sceneId) copiedSceneId.value = null
    }
}
