package com.telratro.app

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.EffectLayer
import com.telratro.app.show.Fixture
import com.telratro.app.show.FixtureAim
import com.telratro.app.show.FixtureType
import com.telratro.app.show.SavedPosition
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowCodec
import com.telratro.app.show.ShowEngine
import com.telratro.app.show.ShowRepository
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShowViewModel(app: Application) : AndroidViewModel(app) {
    private val show = mutableStateOf(ShowCatalog.empty())
    private val status = mutableStateOf(I18n.t("Pronto."))
    private val selected = mutableStateOf<Set<String>>(emptySet())
    private val revision = mutableIntStateOf(0)
    private val projectName = mutableStateOf<String?>(null)
    private val autoSaveMinutes = mutableIntStateOf(0)

    private val preferences = app.getSharedPreferences("telratro", Context.MODE_PRIVATE)
    private val repository = ShowRepository(app)
    private val scope = CoroutineScope(Job() + Dispatchers.Main.immediate)
    private var positionJob: Job? = null
    /**
     * One 512-channel buffer for each index from 0 to MAX_OUTPUTS.
     */
    private val live = Array(MAX_OUTPUTS + 1) { ByteArray(512) }

    /**
     * Stores the live pan/tilt of the selected fixtures in slot [index], keeping the
     * aims already saved there for fixtures that still exist in the show.
     */
    fun savePosition(index: Int, name: String): Boolean {
        if (selected.value.isEmpty()) {
            status.value = I18n.t("Selecione os aparelhos.")
            return false
        }
        if (index !in 0 until POSITION_COUNT) return false
        val label = name.trim()
        if (label.isEmpty()) {
            status.value = I18n.t("Informe o nome da posição.")
            return false
        }
        val previous = show.value.positions.getOrNull(index)
        val aims = linkedMapOf<String, FixtureAim>()
        // Earlier aims are merged, not replaced, so saving a subset of fixtures keeps the others
        // in the slot.
        if (previous != null && previous.aims.isNotEmpty()) {
            // Only keys that still exist in the show are kept.
            previous.aims.forEach { (id, aim) -> if (show.value.fixtures.any { it.id == id }) aims[id] = aim }
        } else if (previous != null && (previous.pan != null || previous.tilt != null)) {
            // Older format: one pan/tilt pair, applied to every fixture with a pan or tilt channel.
            val shared = FixtureAim(previous.pan, previous.tilt)
            show.value.fixtures.forEach { fixture ->
                val type = typeOf(fixture) ?: return@forEach
                if (type.channels.any { it.role == ChannelRole.PAN || it.role == ChannelRole.TILT }) {
                    aims[fixture.id] = shared
                }
            }
        }
        // Counts selected fixtures whose aim could be read. At zero, nothing is stored and the
        // slot is left as it was.
        var overwritten = 0
        show.value.fixtures.forEach { fixture ->
            if (fixture.id !in selected.value) return@forEach
            val type = typeOf(fixture) ?: return@forEach
            val aim = ShowEngine.readAim(live, fixture, type) ?: return@forEach
            aims[fixture.id] = aim
            overwritten += 1
        }
        if (overwritten == 0) {
            status.value = I18n.t("Nenhum aparelho tem canal Pan ou Tilt.")
            return false
        }
        val positions = show.value.positions.toMutableList()
        // The list is padded to POSITION_COUNT so that writing at any valid index cannot go out of
        // bounds.
        while (positions.size < POSITION_COUNT) positions.add(null)
        positions[index] = SavedPosition(aims, label = label)
        update(show.value.copy(positions = positions))
        status.value = I18n.t("Posição %s salva.", label)
        return true
    }

    /**
     * Clears the slot at [index].
     */
    fun deletePosition(index: Int) {
        if (index !in 0 until POSITION_COUNT) return
        val positions = show.value.positions.toMutableList()
        // Padded for the same reason as in savePosition.
        while (positions.size < POSITION_COUNT) positions.add(null)
        positions[index] = null
        update(show.value.copy(positions = positions))
        // Slot numbers are shown from 1 and padded to two digits, so index 4 is shown as "05".
        status.value = I18n.t("Posição %s excluída.", "%02d".format(index + 1))
    }

    /**
     * Fades each fixture of the slot from its current pan/tilt to its saved values.
     */
    fun recallPosition(index: Int): Boolean {
        val position = show.value.positions.getOrNull(index) ?: return false
        val aims = linkedMapOf<String, FixtureAim>()
        if (position.aims.isNotEmpty()) {
            position.aims.forEach { (id, aim) -> if (show.value.fixtures.any { it.id == id }) aims[id] = aim }
        } else if (position.pan != null || position.tilt != null) {
            val shared = FixtureAim(position.pan, position.tilt)
            show.value.fixtures.forEach { fixture ->
                val type = typeOf(fixture) ?: return@forEach
                if (type.channels.any { it.role == ChannelRole.PAN || it.role == ChannelRole.TILT }) {
                    aims[fixture.id] = shared
                }
            }
        }
        if (aims.isEmpty()) {
            status.value = I18n.t("Os aparelhos dessa posição não estão mais incluídos.")
            return false
        }
        // Motion effects on these fixtures are stopped.
        dropIdsFromLayers(aims.keys, setOf(EffectLayer.MOTION))
        val moves = ArrayList<Move>()
        show.value.fixtures.forEach { fixture ->
            val aim = aims[fixture.id] ?: return@forEach
            val type = typeOf(fixture) ?: return@forEach
            val current = ShowEngine.readAim(live, fixture, type)
            // Pan starts from the live value only when the slot stores a pan and the live aim can
            // be read; otherwise fromPan is null and mixAim jumps straight to the target.
            val fromPan = aim.pan?.takeIf { current != null }?.let { current!!.pan }
            val fromTilt = aim.tilt?.takeIf { current != null }?.let { current!!.tilt }
            // A fixture whose aim stores neither pan nor tilt is skipped.
            if (aim.pan == null && aim.tilt == null) return@forEach
            moves.add(Move(fixture, type, fromPan, fromTilt, aim.pan, aim.tilt))
        }
        if (moves.isEmpty()) {
            status.value = I18n.t("Nenhum aparelho tem canal Pan ou Tilt.")
            return false
        }
        // The moving fixtures become the selection.
        selected.value = moves.map { it.fixture.id }.toSet()
        // Cancelling the running fade first keeps two jobs from writing the same channels at once.
        positionJob?.cancel()
        // The first frame goes out at once.
        val immediate = push(paintRecall(moves, 0f))
        revision.intValue += 1
        val number = "%02d".format(index + 1)
        status.value = if (immediate) {
            I18n.t("Posição %s em %s aparelhos.", number, moves.size)
        } else {
            I18n.t("Posição %s montada. Conecte na PRO X4 para enviar.", number)
        }
        val start = SystemClock.elapsedRealtime()
        positionJob = scope.launch {
            while (true) {
                val elapsed = SystemClock.elapsedRealtime() - start
                // Elapsed time over the fade length, capped at 1. For example, 700 ms into a 1400
                // ms fade gives 0.5.
                val progress = (elapsed / POSITION_FADE_MS.toFloat()).coerceAtMost(1f)
                // A false result from push ends the fade early; the revision bump after the loop
                // still runs.
                if (!push(paintRecall(moves, progress))) break
                if (progress >= 1f) break
                delay(ShowEngine.FRAME_MS)
            }
            // Bumped again when the fade ends so positionMatches is read against the final values.
            revision.intValue += 1
        }
        return true
    }

    // Writes pan/tilt only, through ShowEngine.writeAim, and returns the outputs that changed.
    private fun paintRecall(moves: List<Move>, progress: Float): Set<Int> {
        val outputs = linkedSetOf<Int>()
        val fade = progress.coerceIn(0f, 1f)
        moves.forEach { move ->
            val pan = mixAim(move.fromPan, move.toPan, fade)
            val tilt = mixAim(move.fromTilt, move.toTilt, fade)
            if (ShowEngine.writeAim(live, move.fixture, move.type, FixtureAim(pan, tilt))) {
                outputs.add(move.fixture.output)
            }
        }
        return outputs
    }

    /** Linear blend between two channel values, clamped to 0..255. */
    private fun mixAim(from: Int?, to: Int?, progress: Float): Int? {
        if (to == null) return null
        if (from == null) return to
        return (from + (to - from) * progress).roundToInt().coerceIn(0, 255)
    }

    // True when the slot's fixtures are exactly the selection and all sit at the saved
    // values. Older slots with one pan/tilt pair check every fixture with a pan or tilt channel.
    fun positionMatches(index: Int): Boolean {
        // Read so that callers are recomposed when the live values change.
        @Suppress("UNUSED_EXPRESSION") revision.intValue
        val position = show.value.positions.getOrNull(index) ?: return false
        if (position.aims.isNotEmpty()) {
            val saved = position.aims.keys.filter { id -> show.value.fixtures.any { it.id == id } }.toSet()
            // The slot's remaining fixtures must equal the selection exactly, not just overlap it.
            if (saved.isEmpty() || saved != selected.value) return false
            return saved.all { id ->
                val fixture = show.value.fixtures.first { it.id == id }
                val type = typeOf(fixture) ?: return@all false
                val aim = ShowEngine.readAim(live, fixture, type) ?: return@all false
                val target = position.aims[id] ?: return@all false
                // A component the slot does not store (null) is not compared.
                !((target.pan != null && target.pan != aim.pan) || (target.tilt != null && target.tilt != aim.tilt))
            }
        }
        // Unlike recall, the older format only matches when both pan and tilt were saved.
        val pan = position.pan ?: return false
        val tilt = position.tilt ?: return false
        val fixtures = show.value.fixtures.filter { fixture ->
            val type = typeOf(fixture)
            type != null && type.channels.any { it.role == ChannelRole.PAN || it.role == ChannelRole.TILT }
        }
        if (fixtures.isEmpty()) return false
        return fixtures.all { fixture ->
            val type = typeOf(fixture) ?: return@all false
            val aim = ShowEngine.readAim(live, fixture, type) ?: return@all false
            (aim.pan != null && pan == aim.pan || aim.pan == null) &&
                    (aim.tilt != null && tilt == aim.tilt || aim.tilt == null)
        }
    }

    /** The current show encoded as project text. */
    fun projectText(): String = ShowCodec.encode(show.value)

    fun projectFiles(): List<File> = repository.projectFiles()

    fun newProject(): Boolean {
        projectName.value = null
        return applyShow(ShowCatalog.empty(), I18n.t("Projeto novo. O último sinal continua até uma cena, efeito ou fader."))
    }

    fun projectExists(name: String): Boolean = repository.projectExists(name)

    /** True when the project has a name and is not a demo. */
    fun canAutoSave(): Boolean {
        val current = projectName.value
        // Nameless or blank projects and demo projects are never auto saved.
        return !current.isNullOrBlank() && !ShowCatalog.isDemoProject(current)
    }

    /** Values outside [AUTO_SAVE_MINUTES] turn auto save off (0). */
    fun setAutoSaveMinutes(minutes: Int) {
        // Any value outside the set, such as 45, is stored as 0.
        val value = if (minutes in AUTO_SAVE_MINUTES) minutes else 0
        autoSaveMinutes.intValue = value
        preferences.edit().putInt("autoSaveMinutes", value).apply()
        startAutoSave()
    }

    companion object {
        /** Number of fixed position slots. */
        const val POSITION_COUNT: Int = 60

        const val POSITION_FADE_MS: Long = 1400

        private val AUTO_SAVE_MINUTES: Set<Int> = setOf(0, 30, 60, 120)
    }
}

private data class Move(
    val fixture: Fixture,
    val type: FixtureType,
    val fromPan: Int?,
    val fromTilt: Int?,
    val toPan: Int?,
    val toTilt: Int?
)
