package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelNote
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine

// This file holds one slice of the ShowViewModel class: saving fixture edits,
// reading and writing DMX levels and the channel tester, and saving channel notes.
// Members used here that are declared in other slices:
//   private fun plannedEdits(ids: Collection<String>, typeId: String, output: Int, address: Int, relocate: Boolean): List<Fixture>?
//   private fun dropLocate()
//   fun stopEffect()
//   private fun arm(ids: Collection<String>)
//   private fun typeOf(fixture: Fixture): FixtureType?
//   fun push(outputs: Set<Int>): Boolean
//   private fun isResetSlot(output: Int, channel: Int): Boolean
//   fun update(file: ShowFile, ...) (the second parameter has a default)
class ShowViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var revision: MutableIntState
    private val show = mutableStateOf(ShowCatalog.empty())
    private lateinit var status: MutableState<String>
    /**
     * Four outputs of 512 slots each; channel numbers are 1-based, so channel n is stored at index
     * n - 1.
     */
    private val live = Array(4) { ByteArray(512) }
    /**
     * A value of -1 means the slot holds no tester value, and any value of 0 or more is held.
     */
    private lateinit var testerHold: Array<IntArray>

    fun saveFixtureEdit(
        ids: Collection<String>,
        typeId: String?,
        output: Int?,
        address: Int?,
        defaults: List<Int>,
        invert: List<Boolean>,
        confirmOverlap: Boolean
    ): Boolean {
        val current = show.value
        val targets = current.fixtures.filter { it.id in ids }
        if (targets.isEmpty()) return false
        val oldType = typeOf(targets.first()) ?: return false
        if (targets.any { it.typeId != oldType.id }) return false
        // Only a single fixture with both output and address given is moved; in a multi-selection
        // each fixture keeps its place, and the 0 and 1 passed below are unused placeholders.
        val relocate = targets.size == 1 && output != null && address != null
        val nextTypeId = typeId ?: oldType.id
        val nextType = current.types.firstOrNull { it.id == nextTypeId } ?: return false
        val edited = plannedEdits(ids, nextTypeId, output ?: 0, address ?: 1, relocate) ?: return false
        val types = current.types.associateBy { it.id }
        // Overlap is checked only against fixtures outside the edit, so an edited fixture never
        // clashes with its own old position.
        val overlapWarnings = ShowEngine.overlapNotes(current.fixtures.filter { it.id !in ids.toSet() }, edited, types)
        if (overlapWarnings.isNotEmpty() && !confirmOverlap) {
            status.value = overlapWarnings.first()
            return false
        }

        val count = nextType.channels.size
        // RESET is forced to 0 and PAN/TILT to the midpoint 127; other defaults are clamped to
        // 0..255, and a missing entry becomes 0.
        val cleanDefaults = List(count) { index ->
            when (nextType.channels[index].role) {
                ChannelRole.RESET -> 0
                ChannelRole.PAN, ChannelRole.TILT -> 127
                else -> (defaults.getOrNull(index) ?: 0).coerceIn(0, 255)
            }
        }
        // Inversion survives only on PAN, TILT and STROBE channels; indices past the given list
        // count as false.
        val cleanInvert = List(count) { index ->
            val role = nextType.channels[index].role
            index in invert.indices && invert[index] &&
                (role == ChannelRole.PAN || role == ChannelRole.TILT || role == ChannelRole.STROBE)
        }
        val editById = edited.associateBy { it.id }
        val editedIds = editById.keys
        // Live levels are read with the old channel count before anything changes, so they can be
        // remapped into the new type's layout.
        val oldValues = targets.associate { it.id to ShowEngine.read(live, it, oldType.channels.size).toList() }
        val updatedScenes = current.scenes.map { scene ->
            scene.copy(levels = scene.levels.mapValues { (id, values) ->
                if (id in editedIds) ShowEngine.remapValues(oldType, nextType, values) else values
            })
        }
        val updatedPads = current.execPads.map { pad ->
            pad?.copy(levels = pad.levels.mapValues { (id, values) ->
                if (id in editedIds) ShowEngine.remapValues(oldType, nextType, values) else values
            })
        }
        val updatedFixtures = current.fixtures.map { fixture -> editById[fixture.id]?.copy(defaults = cleanDefaults, invert = cleanInvert) ?: fixture }
        update(current.copy(fixtures = updatedFixtures, scenes = updatedScenes, execPads = updatedPads))

        val changedOutputs = linkedSetOf<Int>()
        targets.forEach { before ->
            val after = editById[before.id] ?: return@forEach
            val values = ShowEngine.remapValues(oldType, nextType, oldValues[before.id] ?: emptyList())
            // Only outputs where the overlay changed something are pushed.
            if (ShowEngine.overlay(live, after, values.toIntArray(), nextType)) changedOutputs += after.output
        }
        if (changedOutputs.isNotEmpty()) {
            revision.value += 1
            val target = if (targets.size == 1) (editById[targets.first().id] ?: targets.first()).let {
                I18n.t("%s no %s, canal %s", it.name, ShowCatalog.outputLabel(it.output), ShowCatalog.dmx3(it.address))
            } else I18n.t("%s aparelhos", targets.size)
            status.value = if (push(changedOutputs)) I18n.t("%s atualizado.", target)
            else I18n.t("%s atualizado. Conecte na PRO X4 para enviar.", target)
        }
        return true
    }

    /**
     * Converts the signed byte to 0..255, so a stored byte of -1 reads as 255. Out-of-range
     * requests read 0.
     */
    fun dmxLevel(output: Int, channel: Int) = if (output in live.indices && channel in 1..512) live[output][channel - 1].toInt() and 255 else 0

    fun setDmxChannel(output: Int, channel: Int, value: Int) {
        if (output !in live.indices || channel !in 1..512) return
        // Reset slots are never written from here.
        if (isResetSlot(output, channel)) return
        stopEffect()
        val clean = value.coerceIn(0, 255)
        live[output][channel - 1] = clean.toByte()
        testerHold[output][channel - 1] = clean
        if (!push(setOf(output))) status.value = I18n.t("Canal %s em %s. Conecte na PRO X4 para enviar.", ShowCatalog.dmx3(channel), clean)
    }

    fun setChannelTester(active: Boolean) {
        // Switching the tester on only stops the running effect and leaves held values alone.
        if (active) { stopEffect(); return }
        val outputs = linkedSetOf<Int>()
        testerHold.forEachIndexed { output, channels ->
            if (channels.any { it >= 0 }) outputs += output
            channels.fill(-1)
        }
        outputs += show.value.fixtures.map { it.output }
        push(outputs)
    }

    fun clearAllDmx() {
        arm(show.value.fixtures.map { it.id })
        stopEffect(); dropLocate(); live.forEach { it.fill(0) }; testerHold.forEach { it.fill(-1) }
        if (show.value.annotations.isNotEmpty()) update(show.value.copy(annotations = emptyList()))
        revision.value += 1
        // All four outputs were zeroed, so all four are pushed.
        val outputs = (0..3).toSet()
        status.value = if (push(outputs)) I18n.t("Canais DMX e anotações em zero.") else I18n.t("Canais DMX e anotações em zero. Conecte na PRO X4 para enviar.")
    }

    fun channelNote(output: Int, channel: Int) = show.value.annotations.firstOrNull {
        it.output == output && it.channel == channel
    }

    fun saveChannelNote(output: Int, channel: Int, role: ChannelRole, name: String = ShowCatalog.roleLabel(role)): Boolean {
        if (output !in 0..3 || channel !in 1..512) return false
        // A blank name falls back to the role label.
        val clean = name.trim().ifEmpty { ShowCatalog.roleLabel(role) }
        val note = ChannelNote(output, channel, role, clean)
        // Any note already on this output and channel is replaced, and the list stays sorted by
        // output, then channel.
        update(show.value.copy(annotations = (show.value.annotations.filterNot {
            it.output == output && it.channel == channel
        } + note).sortedWith(compareBy(ChannelNote::output, ChannelNote::channel))))
        revision.value += 1
        status.value = I18n.t("Anotação %s em %s: %s.", ShowCatalog.dmx3(channel), ShowCatalog.outputLabel(output), note.name)
        return true
    }

}
