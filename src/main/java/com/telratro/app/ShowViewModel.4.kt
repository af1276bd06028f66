package com.telratro.app

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine

class ShowViewModel(application: Application) : AndroidViewModel(application) {
    private val show = mutableStateOf(ShowCatalog.empty())
    private val status = mutableStateOf(I18n.t("Show pronto."))
    private val selected = mutableStateOf(setOf<String>())
    private val located = mutableStateOf(setOf<String>())
    private val revision = mutableIntStateOf(0)

    private lateinit var live: Array<ByteArray>
    private val locateHold = linkedMapOf<String, IntArray>()

    private var effectRuns: List<EffectRun> = emptyList()
    private var motionPhase = 0.0

    fun resetPose(ids: Set<String>, persist: Boolean) {
        if (ids.isEmpty()) { status.value = I18n.t("Selecione os aparelhos."); return }
        val f = show.value
        update(f.copy(fixtures = f.fixtures.map {
            // Also returns the fixture to the ceiling side.
            if (it.id in ids) it.copy(yaw = 0f, tilt = 0f, lift = 0f, floor = false)
            else it
        }), persist)
    }

    fun toggleMount(ids: Set<String>, persist: Boolean = true) {
        if (ids.isEmpty()) { status.value = I18n.t("Selecione os aparelhos."); return }
        val f = show.value
        update(f.copy(fixtures = f.fixtures.map { if (it.id in ids) it.copy(floor = !it.floor) else it }), persist)
    }

    /**
     * Devolve a cada aparelho guardado no backup a pose (x/y/compasso/inclinação/altura)
     * e o lado chão/teto que ele tinha.
     */
    fun restoreFixtureLayout(backup: Map<String, FixtureLayout>) {
        if (backup.isEmpty()) return
        update(show.value.copy(fixtures = show.value.fixtures.map { fx ->
            val p = backup[fx.id] ?: return@map fx
            fx.copy(x = p.x, y = p.y, yaw = p.yaw, tilt = p.tilt, lift = p.lift, floor = p.floor)
        }))
    }

    fun toggleSelected(fixtureId: String) {
        selected.value = if (fixtureId in selected.value) selected.value - fixtureId else selected.value + fixtureId
    }

    /**
     * Seleciona o aparelho e devolve para onde ele aponta. Sem mira, a seleção do
     * aparelho é alternada. Nulo = aparelho não encontrado ou sem mira.
     */
    fun chooseFixture(fixtureId: String, homeIfUnset: Boolean = false): Pair<Int, Int>? {
        val f = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return null
        if (homeIfUnset) homeMovingIfUnset(f)
        val a = fixtureAim(f)
        // A fixture with an aim is only ever added to the selection; without an aim its selection
        // is toggled.
        selected.value = if (a != null) (if (fixtureId in selected.value) selected.value else selected.value + fixtureId)
        else if (fixtureId in selected.value) selected.value - fixtureId else selected.value + fixtureId
        return a
    }

    fun toggleLocate(fixtureId: String) {
        if (fixtureId in located.value) {
            clearLocate(fixtureId); return
        }
        // Outputs of the fixtures located so far are gathered before they are cleared, so the
        // single push below also restores their universes.
        val outputs = located.value.mapNotNull { id -> show.value.fixtures.firstOrNull { it.id == id }?.output }.toMutableSet()
        // Cleared without pushing, so switching the located fixture sends one frame and bumps the
        // revision once.
        located.value.toList().forEach { clearLocate(it, pushNow = false) }
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return
        val type = typeOf(fixture) ?: return
        val current = ShowEngine.read(live, fixture, type.channels.size)
        // A copy of the levels before locate, which clearLocate writes back when locate is turned
        // off.
        locateHold[fixtureId] = current.copyOf()
        ShowEngine.overlay(live, fixture, ShowEngine.locateLevels(type, current), type)
        // Only one fixture is located at a time.
        located.value = setOf(fixtureId)
        outputs.add(fixture.output)
        revision.intValue += 1
        status.value = if (push(outputs)) I18n.t("%s no full para localizar no palco.", fixture.name)
        else I18n.t("%s no full para localizar. Conecte na PRO X4 para enviar.", fixture.name)
    }

    private fun clearLocate(fixtureId: String, pushNow: Boolean = true) {
        val held = locateHold.remove(fixtureId)?.copyOf()
        located.value -= fixtureId
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId }
        if (held != null && fixture != null) ShowEngine.overlay(live, fixture, held, typeOf(fixture))
        // A fixture inside a running effect is repainted from the effect layers at the current
        // phase, pushing their outputs instead of the stored levels alone.
        val inEffect = effectRuns.any { fixtureId in it.ids }
        val out = buildSet {
            if (inEffect) addAll(paintLayers(motionPhase))
            else fixture?.let { add(it.output) }
        }
        // With pushNow false, the caller pushes and bumps the revision itself.
        if (pushNow) {
            revision.intValue += 1
            status.value = if (push(out)) I18n.t("Locate desligado. O último quadro volta.") else I18n.t("Locate desligado.")
        }
    }

    private fun dropLocate() {
        locateHold.clear()
        located.value = emptySet()
    }

    fun testFixtureSlot(fixtureId: String, channelIndex: Int, value: Int) {
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return
        val type = typeOf(fixture) ?: return
        // Canal RESET nunca é acionado pelo teste.
        if (type.channels.getOrNull(channelIndex)?.role == ChannelRole.RESET) return
        // Addresses are 1-based, so address 10 with channel index 2 writes live index 11.
        val absolute = fixture.address - 1 + channelIndex
        // A slot outside the output arrays is dropped silently.
        if (fixture.output !in live.indices || absolute !in live[fixture.output].indices) return
        // The effect is stopped first so its next frame does not overwrite the test value.
        stopEffect()
        live[fixture.output][absolute] = value.coerceIn(0, 255).toByte()
        revision.intValue += 1
        push(setOf(fixture.output))
    }

    fun setFixtureChannel(fixtureId: String, channel: Int, value: Int) {
        stopEffect()
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return
        val type = typeOf(fixture) ?: return
        if (channel !in type.channels.indices) return
        if (type.channels[channel].role == ChannelRole.RESET) return
        val current = ShowEngine.read(live, fixture, type.channels.size)
        current[channel] = value.coerceIn(0, 255)
        // A false result means the channels do not fit from the fixture address.
        if (ShowEngine.overlay(live, fixture, current, type)) {
            // The revision only advances when the push succeeds.
            if (push(setOf(fixture.output))) revision.intValue += 1
        } else {
            status.value = I18n.t("%s não cabe a partir do canal %s.", fixture.name, ShowCatalog.dmx3(fixture.address))
        }
    }

    /**
     * Avisos de sobreposição de canais que a edição causaria, sem gravar nada.
     * `null` = a edição planejada não é possível.
     */
    fun overlapOnEdit(
        ids: Collection<String>,
        typeId: String,
        output: Int,
        address: Int,
        relocate: Boolean
    ): List<String>? {
        val fixtures = plannedEdits(ids, typeId, output, address, relocate) ?: return null
        val types = show.value.types.associateBy { it.id }
        // The edited fixtures are left out so they are not reported against their own current
        // channels.
        val others = show.value.fixtures.filterNot { it.id in ids.toSet() }
        return ShowEngine.overlapNotes(others, fixtures, types)
    }

    /**
     * Grava só os valores padrão e a inversão dos canais dos aparelhos.
     */
    fun saveFixtureDefaults(
        ids: Collection<String>,
        defaults: List<Int>,
        invert: List<Boolean>
    ): Boolean {
        return saveFixtureEdit(ids, null, null, null, defaults, invert, true)
    }

}
