package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.Fixture
import com.telratro.app.show.FixtureAim
import com.telratro.app.show.SavedGroup
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine
import kotlinx.coroutines.Job

class ShowViewModel(application: Application) : AndroidViewModel(application) {
    val show = mutableStateOf(ShowCatalog.empty())

    private var positionJob: Job? = null

    // Assigned in the initializer block.
    val status: MutableState<String>
    val selected: MutableState<Set<String>>
    val typeFilter: MutableState<String?>
    val activePads: MutableState<Set<Int>>
    val revision: MutableIntState
    private val live: Array<ByteArray>
    private var effectRuns: List<EffectRun>

    /** Pan/tilt readout of a fixture, null when it has no such channels. */
    fun fixtureAim(fixture: Fixture): Pair<Int, Int>? {
        val type = typeOf(fixture) ?: return null
        if (type.channels.none { it.role == ChannelRole.PAN || it.role == ChannelRole.TILT }) {
            return null
        }
        val levels = ShowEngine.read(live, fixture, type.channels.size)
        var pan = 127
        var tilt = 127
        for ((i, c) in type.channels.withIndex()) {
            // A channel with no level reads as centre 127 rather than 0.
            val v = levels.getOrElse(i) { 127 }
            if (c.role == ChannelRole.PAN) pan = v
            if (c.role == ChannelRole.TILT) tilt = v
        }
        return pan to tilt
    }

    /** Pan/tilt of the first selected fixtures that carry those channels. */
    fun selectedPanTilt(): Pair<Int, Int>? =
        panTiltOf(show.value.fixtures.filter { it.id in selected.value })

    private fun captureLooks(fixtures: List<Fixture>): Map<String, IntArray> =
        buildMap {
            for (f in fixtures) {
                val type = typeOf(f) ?: continue
                put(f.id, ShowEngine.read(live, f, type.channels.size))
            }
        }

    /** Live aim of each fixture, the home pan/tilt the motion sweeps around. */
    private fun captureOrigins(fixtures: List<Fixture>): Map<String, Pair<Int, Int>> =
        buildMap {
            for (f in fixtures) {
                val type = typeOf(f) ?: continue
                val aim = ShowEngine.readAim(live, f, type) ?: continue
                put(f.id, (aim.pan ?: 127) to (aim.tilt ?: 152))
            }
        }

    /**
     * Takes each axis from the first fixture that has it, e.g. a pan-only fixture at 200 then a
     * pan/tilt one at 50/90 gives (200, 90).
     */
    private fun panTiltOf(fixtures: List<Fixture>): Pair<Int, Int>? {
        var pan: Int? = null
        var tilt: Int? = null
        for (f in fixtures) {
            val type = typeOf(f) ?: continue
            val levels = ShowEngine.read(live, f, type.channels.size)
            for ((i, c) in type.channels.withIndex()) {
                val v = levels.getOrElse(i) { 0 }
                if (c.role == ChannelRole.PAN && pan == null) pan = v
                if (c.role == ChannelRole.TILT && tilt == null) tilt = v
            }
            // Stop once both axes are found; later fixtures cannot change the result.
            if (pan != null && tilt != null) break
        }
        if (pan == null && tilt == null) return null
        // Null only when no fixture has either axis; a missing axis falls back to 127 pan or 152
        // tilt.
        return (pan ?: 127) to (tilt ?: 152)
    }

    /**
     * Park a moving fixture at centre when both its pan and tilt are unset,
     * unless a motion effect already drives it.
     */
    private fun homeMovingIfUnset(fixture: Fixture) {
        // A motion effect owns this fixture's aim, so parking it here would fight the effect.
        if (effectRuns.any { ShowEngine.isMotion(it.kind) && it.ids.contains(fixture.id) }) return
        val type = typeOf(fixture) ?: return
        val aim = ShowEngine.readAim(live, fixture, type) ?: return
        // A level of 0 counts as unset just like a missing channel, so a fixture parked at 0/0 is
        // re-homed.
        val panUnset = aim.pan == null || aim.pan == 0
        val tiltUnset = aim.tilt == null || aim.tilt == 0
        if (!(panUnset && tiltUnset)) return
        val wrote = ShowEngine.writeAim(
            live,
            fixture,
            type,
            FixtureAim(127.takeIf { aim.pan != null }, 127.takeIf { aim.tilt != null }),
        )
        if (wrote) {
            revision.intValue++
            push(setOf(fixture.output))
        }
    }

    /**
     * Move the selected moving fixtures to a position, or the running motion
     * effect's centre. Either axis may be null to leave it untouched.
     */
    fun setPanTilt(pan: Int?, tilt: Int?): Boolean {
        if (pan == null && tilt == null) return false
        // While a motion effect drives the targets, the value moves the sweep centre instead of
        // the channels.
        val run = motionRunForTargets()
        if (run != null) {
            updateMotionOrigin(pan, tilt)
            return true
        }
        val targets = show.value.fixtures.filter { it.id in selected.value }
        if (targets.isEmpty()) {
            status.value = I18n.t("Selecione os aparelhos.")
            return false
        }
        positionJob?.cancel()
        // Levels are clamped to the DMX range, so 300 becomes 255 and -5 becomes 0.
        val panValue = pan?.coerceIn(0, 255)
        val tiltValue = tilt?.coerceIn(0, 255)
        val outputs = mutableSetOf<Int>()
        var moved = 0
        for (f in targets) {
            val type = typeOf(f) ?: continue
            val wrotePan = panValue != null && ShowEngine.writeRole(live, f, type, ChannelRole.PAN, panValue)
            val wroteTilt = tiltValue != null && ShowEngine.writeRole(live, f, type, ChannelRole.TILT, tiltValue)
            // A fixture counts as moved only if at least one axis was actually written.
            if (wrotePan || wroteTilt) {
                outputs += f.output
                moved++
            }
        }
        if (moved == 0) {
            status.value = I18n.t("Nenhum aparelho tem canal Pan ou Tilt.")
            return false
        }
        revision.intValue++
        val pfx = when {
            panValue != null && tiltValue != null -> I18n.t("Pan %s e tilt %s", ShowCatalog.dmx3(panValue), ShowCatalog.dmx3(tiltValue))
            panValue != null -> I18n.t("Pan %s", ShowCatalog.dmx3(panValue))
            else -> I18n.t("Tilt %s", ShowCatalog.dmx3(tiltValue ?: 0))
        }
        // The values are written live either way; push failing only changes the message to ask for
        // a connection.
        status.value = if (push(outputs)) I18n.t("%s em %s aparelhos.", pfx, moved) else
            I18n.t("%s montados. Conecte na PRO X4 para enviar.", pfx)
        return true
    }

    /** Save the selection into a numbered group, overwriting whatever it held. */
    fun saveGroup(index: Int, name: String, fixtureIds: Set<String>): Boolean {
        val trimmed = name.trim()
        // Group slots run 0..19; a blank name or empty id set is rejected before touching the
        // show.
        if (index !in 0 until 20 || trimmed.isEmpty() || fixtureIds.isEmpty()) return false
        // Members follow patch order, not the order of fixtureIds, and ids no longer patched are
        // dropped.
        val carousel = show.value.fixtures.map { it.id }.filter { it in fixtureIds }
        if (carousel.isEmpty()) return false
        val groups = show.value.groups.toMutableList()
        // Pad the list to 20 so writing at any valid index cannot go out of bounds.
        while (groups.size < 20) groups.add(null)
        groups[index] = SavedGroup(trimmed, carousel)
        update(show.value.copy(groups = groups))
        status.value = I18n.t("Grupo %s salvo.", trimmed)
        return true
    }

    /** Recall a saved group, narrowed to what is still listed. Tapping it again deselects. */
    fun selectGroup(index: Int) {
        val saved = show.value.groups.getOrNull(index)?.fixtureIds ?: return
        // Only what is still patched and shown by the picker's type filter.
        val members = show.value.visibleFixtures(typeFilter.value).map { it.id }.filter { it in saved }.toSet()
        if (members.isEmpty()) return
        // Recalling the group that already equals the selection clears it, so a second tap toggles
        // off.
        selected.value = if (selected.value == members) emptySet() else members
    }

    /** Narrow the picker to one model, or null for the whole rig. */
    fun toggleTypeFilter(typeId: String) {
        val next = if (typeFilter.value == typeId) null else typeId
        typeFilter.value = next
        // A selection must never contain a fixture the picker cannot show.
        val shown = show.value.visibleFixtures(next).map { it.id }.toSet()
        selected.value = selected.value.intersect(shown)
    }

    fun removeFromGroup(index: Int, fixtureId: String) {
        if (index !in 0 until 20) return
        val group = show.value.groups.getOrNull(index) ?: return
        // Keeps only ids still patched; a group left empty is deleted rather than stored with no
        // members.
        val left = group.fixtureIds.filter { it != fixtureId && it in show.value.fixtures.map { f -> f.id } }
        if (left.isEmpty()) {
            deleteGroup(index)
            return
        }
        val groups = show.value.groups.toMutableList()
        while (groups.size < 20) groups.add(null)
        groups[index] = group.copy(fixtureIds = left)
        update(show.value.copy(groups = groups))
        status.value = I18n.t("Aparelho removido do grupo.")
    }

    fun removeFromExecPad(index: Int, fixtureId: String) {
        if (index !in 0 until 10) return
        val pad = show.value.execPads.getOrNull(index) ?: return
        val levels = pad.levels.filterKeys { it != fixtureId && it in show.value.fixtures.map { f -> f.id } }
        if (levels.isEmpty()) {
            deleteExecPad(index)
            return
        }
        val pads = show.value.execPads.toMutableList()
        while (pads.size < 10) pads.add(null)
        // Effect fixtures must stay a subset of the pad's level keys, so they are narrowed too.
        val fx = pad.effectFixtures.filter { it in levels.keys }
        pads[index] = pad.copy(levels = levels, effectFixtures = fx)
        update(show.value.copy(execPads = pads))
        // Live output changes only when the pad is active; an inactive pad just stores the edit.
        if (index in activePads.value) {
            revision.intValue++
            repush()
        }
        status.value = I18n.t("Aparelho removido da execu\u00e7\u00e3o.")
    }

}
