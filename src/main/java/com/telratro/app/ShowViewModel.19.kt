package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.artnet.ArtNetClient
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.Fixture
import com.telratro.app.show.FixtureRoute
import com.telratro.app.show.FixtureType
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine
import com.telratro.app.show.ShowFile
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class ShowViewModel(application: Application) : AndroidViewModel(application) {
    private val client = ArtNetClient()

    private val show: MutableState<ShowFile> = mutableStateOf(ShowCatalog.empty())

    private val connected = mutableStateOf(false)
    private val status = mutableStateOf(I18n.t("Pronta. Conecte na PRO X4 Standalone e carregue o Show personalizado."))
    private val selected = mutableStateOf<Set<String>>(emptySet()) // Seleção de fixtures
    private val revision: MutableIntState = mutableIntStateOf(0)

    private val routeOpen = mutableStateOf(false)
    private val routeDraft = mutableStateOf<List<FixtureRoute>>(emptyList())
    private val locatedHouse = mutableStateOf<String?>(null)
    private var routeBaseline: List<FixtureRoute> = emptyList()
    private var houseLocked = false
    /**
     * Four universes of 512 DMX channels each, indexed by output.
     */
    private val live = Array(4) { ByteArray(512) }
    private val houseLive = Array(4) { ByteArray(512) }
    private val armedShow = mutableSetOf<String>()
    private val job: CompletableJob = SupervisorJob()
    private val audio = AudioPulse(application, CoroutineScope(Dispatchers.Main + job))
    private var effectJob: Job? = null
    private var strobeJob: Job? = null
    internal var autoJob: Job? = null
    private var positionJob: Job? = null
    private var searchJob: Job? = null
    private var autoSaveJob: Job? = null

    fun linkRoute(showFixtureId: String, houseFixtureId: String) {
        val file = show.value
        // Both ids must exist before pairing, so a stale id leaves routes untouched.
        if (file.fixtures.none { it.id == showFixtureId }) return
        if (file.houseFixtures.none { it.id == houseFixtureId }) return
        val showName = file.fixtures.first { it.id == showFixtureId }.name
        val houseName = file.houseFixtures.first { it.id == houseFixtureId }.name
        val routes = ShowEngine.pairRoute(routeDraft.value, showFixtureId, houseFixtureId)
        routeDraft.value = routes
        update(file.copy(routes = routes))
        status.value = I18n.t("%s ligado a %s.", showName, houseName)
        // All four outputs are sent because a relink can move levels between universes.
        dispatch((0 until 4).toSet())
    }

    fun unlinkRoute(showFixtureId: String) {
        val file = show.value
        val name = file.fixtures.firstOrNull { it.id == showFixtureId }?.name ?: return
        val routes = ShowEngine.releaseRoute(routeDraft.value, showFixtureId)
        routeDraft.value = routes
        update(file.copy(routes = routes))
        status.value = I18n.t("%s sem vínculo.", name)
        dispatch((0 until 4).toSet())
    }

    fun locateHouse(fixtureId: String) {
        val house = show.value.houseFixtures.firstOrNull { it.id == fixtureId } ?: return
        // Pressing the same fixture again turns full off.
        locatedHouse.value = if (locatedHouse.value == fixtureId) null else fixtureId
        // Bumped so anything reading revision sees the change even though only locatedHouse moved.
        revision.intValue += 1
        val sent = dispatch(setOf(house.output))
        status.value = when {
            locatedHouse.value == fixtureId && sent -> I18n.t(
                "%s no full para localizar no palco.", house.name
            )
            locatedHouse.value == fixtureId -> I18n.t(
                "%s no full para localizar. Conecte na PRO X4 para enviar.", house.name
            )
            else -> I18n.t("Full desligado.")
        }
    }

    fun holdHouse(fixtureId: String) {
        val house = show.value.houseFixtures.firstOrNull { it.id == fixtureId } ?: return
        // Unlike locateHouse this never toggles off, so holding the same fixture again leaves it
        // lit.
        if (locatedHouse.value == fixtureId) return
        locatedHouse.value = fixtureId
        revision.intValue += 1
        val sent = dispatch(setOf(house.output))
        status.value = if (sent) {
            I18n.t("%s no full para localizar no palco.", house.name)
        } else {
            I18n.t("%s no full para localizar. Conecte na PRO X4 para enviar.", house.name)
        }
    }

    private fun beginRoute() {
        // The baseline is held separately from the editable draft.
        routeBaseline = show.value.routes
        routeDraft.value = show.value.routes
        routeOpen.value = true
    }

    private fun arm(ids: Collection<String>) {
        // Does nothing without ids or house fixtures; arming also releases the house lock.
        if (ids.isEmpty() || show.value.houseFixtures.isEmpty()) return
        armedShow += ids
        houseLocked = false
    }

    /**
     * Clears every universe, then copies from live only the channels inside each house fixture's
     * footprint. For example, address 10 with 3 channels copies indices 9..11 on that output.
     */
    private fun rememberHouse(fixtures: List<Fixture>, types: List<FixtureType>) {
        houseLive.forEach { it.fill(0) }
        val map = types.associateBy { it.id }
        fixtures.forEach { fixture ->
            val type = map[fixture.typeId] ?: return@forEach
            // Fixtures with an unknown type, an output outside 0..3 or an address below 1 are
            // skipped, and channels past 512 are dropped.
            if (fixture.output !in houseLive.indices) return@forEach
            val start = fixture.address - 1
            if (start < 0) return@forEach
            type.channels.indices.forEach { channel ->
                val address = start + channel
                if (address in houseLive[fixture.output].indices) {
                    houseLive[fixture.output][address] = live[fixture.output][address]
                }
            }
        }
    }

    fun sceneName(sceneId: String): String {
        return show.value.scenes.firstOrNull { it.id == sceneId }?.name ?: I18n.t("Cena removida")
    }

    override fun onCleared() {
        audio.stop()
        effectJob?.cancel()
        strobeJob?.cancel()
        autoJob?.cancel()
        searchJob?.cancel()
        positionJob?.cancel()
        autoSaveJob?.cancel()
        // The supervisor is cancelled after its child jobs, and the client is stopped last.
        job.cancel()
        client.stop()
    }

    private fun hasIntensity(type: FixtureType): Boolean {
        return type.channels.any {
            it.role == ChannelRole.DIMMER || it.role == ChannelRole.RED || it.role == ChannelRole.GREEN ||
                it.role == ChannelRole.BLUE || it.role == ChannelRole.WHITE || it.role == ChannelRole.AMBER
        }
    }

    private fun selectedFixtures(): List<Fixture> {
        return show.value.fixtures.filter { it.id in selected.value }
    }

    private fun effectTargets(): List<Fixture> {
        // An empty selection means every fixture is targeted.
        val selectedFixtures = selectedFixtures()
        return if (selectedFixtures.isEmpty()) show.value.fixtures else selectedFixtures
    }

    private fun typeOf(fixture: Fixture): FixtureType? {
        return show.value.types.firstOrNull { it.id == fixture.typeId }
    }

    /**
     * With house fixtures present, every one of the four outputs is sent whatever was asked, since
     * routes can carry show levels onto any output.
     */
    internal fun push(outputs: Set<Int>): Boolean {
        val target = if (show.value.houseFixtures.isNotEmpty()) (0 until 4).toSet() else outputs
        return dispatch(target)
    }

    /**
     * Returns false when disconnected or given no outputs; callers use this to pick the "connect
     * to send" status text.
     */
    private fun dispatch(outputs: Set<Int>): Boolean {
        if (!connected.value || outputs.isEmpty()) return false
        outputs.forEach { client.writeFrame(it, outputFrame(it)) }
        return true
    }

    private fun repush() {
        push(show.value.fixtures.map { it.output }.toSet())
    }
}
