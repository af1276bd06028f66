/*
 * Runs an Art-Net DMX lighting console. The show model (types, fixtures, scenes, groups, pads,
 * positions, routes) is held as Compose state and changed only by replacing it with immutable
 * copies through update, which also saves it. Output levels live in one byte image per output,
 * called live, and almost every action follows the same path: change show or live, bump revision
 * so observers recompose, then push the touched outputs, which only sends while connected. Effects
 * are kept as a list of runs, one per kind, each holding a fixture set on one layer; paintLayers
 * writes them into live each frame. outputFrame or houseFrame then builds the sent frame on a
 * copy, adding blackout, master, smoke, strobe, exec pads, locate, inversion, tester holds and
 * reset holding. When the show carries house fixtures, show levels are remapped through routes
 * into a separate house image, and only fixtures armed by a scene, pad, effect or clear reach it.
 */
package com.telratro.app

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.I18n.t
import com.telratro.app.artnet.ArtNetClient
import com.telratro.app.artnet.ArtNetPackets
import com.telratro.app.artnet.ArtPollReply
import com.telratro.app.artnet.isLumikitProX4
import com.telratro.app.show.ChannelDef
import com.telratro.app.show.ChannelNote
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.ColorSwatch
import com.telratro.app.show.EffectKind
import com.telratro.app.show.EffectLayer
import com.telratro.app.show.ExecPad
import com.telratro.app.show.Fixture
import com.telratro.app.show.FixtureAim
import com.telratro.app.show.FixtureKind
import com.telratro.app.show.FixtureRoute
import com.telratro.app.show.FixtureType
import com.telratro.app.show.GoboMark
import com.telratro.app.show.GoboSwatch
import com.telratro.app.show.GradientSetup
import com.telratro.app.show.PresetKind
import com.telratro.app.show.SavedGroup
import com.telratro.app.show.SavedPosition
import com.telratro.app.show.SavedScene
import com.telratro.app.show.SceneLook
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowCodec
import com.telratro.app.show.ShowEngine
import com.telratro.app.show.ShowFile
import com.telratro.app.show.ShowImport
import com.telratro.app.show.ShowRepository
import com.telratro.app.show.Trigger
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Scoped to the Application so it can reach SharedPreferences, the content resolver and the
 * project repository. Every coroutine it launches runs on Main.immediate through its own scope,
 * and onCleared cancels that scope together with each job field.
 */
class ShowViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Current console page. Change it through openPage so that the two map pages keep mapFlat in
     * step with the page.
     */
    val page = mutableStateOf(ConsolePage.REDE)

    /** Mapa em planta (true) ou em perspectiva (false); definido por [openPage]. */
    val mapFlat = mutableStateOf(true)
    /**
     * The whole show model. It is only ever replaced by a modified copy passed to update, never
     * mutated in place, so Compose sees every change and the repository can save the new value.
     */
    val show = mutableStateOf(ShowCatalog.empty())

    /**
     * LAYOUT and STAGE are two views of one map: each sets mapFlat before switching page, so the
     * map never draws one page with the other's projection. Every other page leaves mapFlat as it
     * was, so returning to the map keeps the last mode.
     */
    fun openPage(item: ConsolePage) {
        if (item == ConsolePage.LAYOUT) {
            mapFlat.value = true
            page.value = ConsolePage.LAYOUT
        } else if (item == ConsolePage.STAGE) {
            mapFlat.value = false
            page.value = ConsolePage.STAGE
        } else {
            page.value = item
        }
    }

    /**
     * Target node address. connect trims it and checks it against the search replies, and it is
     * saved to preferences only after the client has started.
     */
    val ip = mutableStateOf(FACTORY_IP)
    /**
     * When true, connect aims at the whole network instead of one address; pickNode clears it.
     * Saved to preferences together with the IP.
     */
    val broadcast = mutableStateOf(false)
    val connected = mutableStateOf(false)
    val status = mutableStateOf(I18n.t("A PRO X4 entra no cabo do roteador. O tablet entra na Wi-Fi dele."))
    val nodeLabel = mutableStateOf(I18n.t("Aguardando ArtPollReply"))
    /**
     * Four universe numbers, one per output. A reply replaces them only when it reports at least
     * four, and universeOf falls back to the factory list for an output past the end of this list.
     */
    val universes = mutableStateOf(ArtNetPackets.FACTORY_UNIVERSES.toList())
    /**
     * Replies collected during search, one per IP. connect refuses any IP that is not in this
     * list, so a typed address must first be confirmed by a reply.
     */
    val discovered = mutableStateListOf<ArtPollReply>()
    val searching = mutableStateOf(false)
    /**
     * Ids of selected fixtures. When it is empty, most palette and effect actions fall back to
     * every fixture through effectTargets.
     */
    val selected = mutableStateOf(setOf<String>())
    val typeFilter = mutableStateOf<String?>(null)
    val located = mutableStateOf(setOf<String>())
    /**
     * The one effect shown as current: lastEffect while it is still running, otherwise the kind of
     * the last run. Only publishRuns writes it.
     */
    val runningEffect = mutableStateOf<EffectKind?>(null)
    /** Efeitos em execução, como conjunto. */
    val runningEffects = mutableStateOf(emptySet<EffectKind>())
    val gradient = mutableStateOf<GradientSetup?>(null)
    /**
     * Union of the fixture ids across all effect runs, republished by publishRuns. Scenes and pads
     * store the captured part of it as the scope their effects restart on.
     */
    val effectFixtureIds = mutableStateOf(setOf<String>())
    val activeColor = mutableStateOf<String?>(null)
    val activeGobo = mutableStateOf<String?>(null)
    /**
     * Palette name to the fixture ids painted with it. putNamedSlot keeps each id under at most
     * one name and removes names left empty, and colorsOnSelection reads it to mark the palette
     * buttons.
     */
    val colorSlots = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    val goboSlots = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    val activeScene = mutableStateOf<String?>(null)
    val copiedSceneId = mutableStateOf<String?>(null)
    /**
     * Indices of exec pads switched on. They are applied in ascending index order, so on a shared
     * channel the higher pad wins.
     */
    val activePads = mutableStateOf(setOf<Int>())
    /**
     * Effect speed factor set by setEffectSpeed, ranging from 0.2 at fader 0 through 1.0 at 128 to
     * 4.0 at 255.
     */
    val effectSpeed = mutableStateOf(1.0f)
    /** Sensibilidade do ritmo, padrão 128. */
    val rhythmSensitivity = mutableIntStateOf(128)
    val blackout = mutableStateOf(false)
    val master = mutableIntStateOf(255)
    /** Mesa: máquina de fumaça. */
    val smoke = mutableIntStateOf(0)
    val strobe = mutableIntStateOf(0)

    /** Programa de faixa em execução (null = nenhum). */
    val runningProgram = mutableStateOf<Int?>(null)
    /** Programa escolhido no quadro de cenas. */
    val selectedProgram = mutableIntStateOf(0)
    /**
     * Counter bumped after any change to live levels. live is a plain array that Compose cannot
     * observe, so composables read this counter to recompose when the levels move.
     */
    val revision = mutableIntStateOf(0)

    /**
     * Index in cueIds of the last scene fired by go; -1 means the executor is before the first
     * cue.
     */
    val cueIndex = mutableIntStateOf(-1)
    /** Play automático de cenas. */
    val autoScenes = mutableStateOf(false)
    /** Intensidade de cor, padrão 255. */
    val colorIntensity = mutableIntStateOf(255)

    /** Cross-fade em curso (null = nenhum). */
    internal val scenePlayback = mutableStateOf<ScenePlayback?>(null)
    /**
     * Name of the open local project. It is null after a new project, an import or a failed open,
     * and canAutoSave then reports false.
     */
    val projectName = mutableStateOf<String?>(null)
    /** Minutos entre autosaves. 0 = não. */
    val autoSaveMinutes = mutableIntStateOf(0)

    /** Rota↔aparelho: lista editável aberta. */
    val routeOpen = mutableStateOf(false)
    /**
     * Routes being edited while routing is open. Every link and unlink also writes them into the
     * show at once; routeBaseline holds the list that cancelRoute restores.
     */
    val routeDraft = mutableStateOf<List<FixtureRoute>>(emptyList())
    /**
     * Id of the single house fixture forced to locate levels in houseFrame, or null when none is
     * located.
     */
    val locatedHouse = mutableStateOf<String?>(null)
    /**
     * Routes as they were when routing opened or was last saved; cancelRoute brings both the draft
     * and the show back to this list.
     */
    private var routeBaseline = emptyList<FixtureRoute>()

    private val preferences = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val repository = ShowRepository(application)
    private val job = SupervisorJob()
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings. Main.immediate runs
     * work at once when already on the main thread, so state writes happen there.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main.immediate)
    /**
     * Job of the scene auto-run. stopSceneAuto clears this field before cancelling the job, and
     * the comment in startSceneAuto explains why the job is stored before it starts.
     */
    internal var autoJob: Job? = null
    /** Timer do autosave periódico. */
    private var autoSaveJob: Job? = null
    /**
     * Job of the effect animation loop; restartEffectLoop replaces it and commitRuns or stopEffect
     * cancel it.
     */
    private var effectJob: Job? = null
    private var positionJob: Job? = null
    private var searchJob: Job? = null
    private var strobeJob: Job? = null

    /**
     * Working DMX image, one array of ShowEngine.CHANNELS bytes per output, where index 0 holds
     * channel 1. Edits, scenes, pads and effects all write here. It is never sent as it stands:
     * outputFrame copies it and applies the live controls to the copy.
     */
    private val live = Array(ArtNetClient.OUTPUTS) { ByteArray(ShowEngine.CHANNELS) }

    /**
     * Levels of the house fixtures, one array per output, kept apart from live. houseFrame merges
     * routed show levels into it and writes the result back, so house channels keep their last
     * value between frames.
     */
    private val houseLive = Array(ArtNetClient.OUTPUTS) { ByteArray(ShowEngine.CHANNELS) }
    /**
     * While true, houseFrame sends houseLive as stored without merging any show levels. An import
     * sets it, and arm clears it once a scene, pad, effect or clear touches fixtures.
     */
    private var houseLocked = false
    /**
     * One-shot flag set by importShowBytes so that the applyShow call that follows keeps houseLive
     * and armedShow instead of zeroing them.
     */
    private var preserveHouseLive = false
    /**
     * Show fixture ids allowed to flow into the house frame. arm fills it; an import, or a show
     * applied without the preserve flag, clears it.
     */
    private val armedShow = mutableSetOf<String>()

    /**
     * Copy of live taken when the first exec pad turns on. Each refresh restores live from it
     * before overlaying the active pads, and it is copied back when the last pad turns off.
     */
    private val execUnderlay = Array(ArtNetClient.OUTPUTS) { ByteArray(ShowEngine.CHANNELS) }
    /**
     * True while execUnderlay holds a saved image, meaning some exec pad has been active since
     * that image was taken.
     */
    private var execUnderlayHeld = false
    /**
     * True while the current effect runs were started by exec pads, so turning those pads off also
     * stops their effects.
     */
    private var execPadEffects = false

    /** Hold do Teste por canal (-1 = solto). */
    private val testerHold = Array(ArtNetClient.OUTPUTS) { IntArray(ShowEngine.CHANNELS) { -1 } }
    /** Pulso de localizar. */
    private val locateHold = mutableMapOf<String, IntArray>()

    /**
     * Active effect runs, at most one per kind because startEffectOn merges into an existing run
     * of the same kind. Replaced through publishRuns, directly or via commitRuns, except
     * updateMotionOrigin, which only swaps origins.
     */
    private var effectRuns = listOf<EffectRun>()
    /**
     * Kind most recently started by startEffectOn; publishRuns prefers it for runningEffect while
     * it is still running.
     */
    private var lastEffect: EffectKind? = null

    /**
     * Microphone pulse source for the rhythm effect. startEffectOn opens it for the first RITMO
     * run, and commitRuns closes it when no RITMO run is left; stopEffect, refreshExecLive and
     * onCleared also close it.
     */
    private val audio = AudioPulse()
    /** Origem de pan/tilt do movimento. */
    private var motionOriginPan: Int = 127
    private var motionOriginTilt: Int = 152
    /**
     * Phase of the last painted frame. clearLocate and dragFollow reuse it to repaint a frame
     * between ticks of the effect loop.
     */
    private var motionPhase = 0.0

    /**
     * Floor point the follow effect aims at, in the same coordinates as the floor bounds; null
     * while no follow run exists.
     */
    val followSpot = mutableStateOf<Pair<Float, Float>?>(null)
    /**
     * Point pinned by dragFollow. While it is set, paintLayers aims at it instead of followSpot;
     * releaseFollow clears it.
     */
    private var followHold: Pair<Float, Float>? = null
    private var followShift = 0.0

    /**
     * Reply callback. Replies that fail the node check are ignored. A reply reporting four or more
     * universes replaces the universe list with its first four, the label always shows the
     * replying IP, and the discovered list only grows for an IP not seen yet.
     */
    private val client = ArtNetClient(application) { reply ->
        if (!reply.isLumikitProX4()) return@ArtNetClient

        if (reply.universes.size >= 4) universes.value = reply.universes.copyOf(4).toList()
        nodeLabel.value = I18n.t("Lumikit PRO X4 · %s", reply.ip)
        if (discovered.none { it.ip == reply.ip }) discovered.add(reply)
    }

    /**
     * Restores the last IP and broadcast flag, loads the saved show, then starts the autosave
     * timer with the restored interval. An interval outside the presets becomes 0, so no timer is
     * started.
     */
    init {
        ip.value = preferences.getString(KEY_IP, FACTORY_IP) ?: FACTORY_IP
        broadcast.value = preferences.getBoolean(KEY_BROADCAST, false)
        // Autosave periódico persiste entre aberturas do app (igual ao IP); um valor salvo que NÃO
        // seja um preset (AUTO_SAVE_MINUTES) cai no padrão 0.
        autoSaveMinutes.intValue = preferences.getInt(KEY_AUTO_SAVE, 0).let { if (it in AUTO_SAVE_MINUTES) it else 0 }
        show.value = repository.load()
        startAutoSave()
    }

    /**
     * Refuses an IP that the last search did not find. It then cancels any search, opens the
     * client toward the target and saves the IP and broadcast flag only after start succeeds. Any
     * exception leaves connected false and shows its message. Connecting sends no levels, as the
     * status says.
     */
    fun connect() {
        val targetIp = ip.value.trim()
        if (discovered.none { it.ip == targetIp }) {
            status.value = I18n.t("Busque a Lumikit PRO X4 e toque nela na lista antes de conectar.")
            return
        }
        try {
            searchJob?.cancel()
            searching.value = false
            val target = client.prepare(ip.value, broadcast.value)

            client.start(target, true)

            preferences.edit()
                .putString(KEY_IP, ip.value.trim())
                .putBoolean(KEY_BROADCAST, broadcast.value)
                .apply()

            connected.value = true

            val where = if (broadcast.value) I18n.t("toda a rede") else targetIp


            // A subnet warning returned by prepare takes the place of the success text, so the
            // user sees the mismatch rather than a plain connected message.
            status.value = target.subnetWarning ?: I18n.t(
                "Conectado em %s. O tablet está em %s. Conectar não envia nível.",
                where,
                target.localIp
            )
        } catch (error: Exception) {
            connected.value = false
            status.value = error.message ?: I18n.t("Falha ao abrir o Art-Net.")
        }
    }

    /**
     * Effects stop before the client does, so the loop is no longer pushing frames once the client
     * closes. The node keeps showing the last frame it received.
     */
    fun disconnect() {
        stopEffect()
        client.stop()
        connected.value = false
        status.value = I18n.t("Desconectado. A PRO X4 mantém o último ArtDMX recebido.")
    }

    /* Cancela uma pesquisa Art-Net anterior antes de iniciar outra. */

    fun search() {
        // Starting a new search throws away the replies of the previous one, so connect will
        // refuse any node that does not answer again.
        searchJob?.cancel()
        discovered.clear()
        searching.value = true
        status.value = t("Buscando interfaces Art-Net, inclusive 192.168.0.30.")
        // When not connected, the client is opened only for the search, with broadcast forced on;
        // the job below closes it after the wait unless a connect happened meanwhile. An open
        // failure ends the search at once.
        if (!connected.value) try { client.start(client.prepare(ip.value, true), false) } catch (e: Exception) {
            searching.value = false
            status.value = e.message ?: t("Falha ao buscar na rede.")
            return
        }
        // After 4000 ms the reply count decides the outcome: no reply reports failure, exactly one
        // is picked as the target through pickNode, and several are left for the user to tap.
        searchJob = scope.launch {
            delay(4000)
            searching.value = false
            when (discovered.size) {
                0 -> status.value = t("Nenhuma Lumikit PRO X4 respondeu.")
                1 -> { pickNode(discovered.first()); status.value = t("Lumikit PRO X4 em %s. Toque em Conectar.", discovered.first().ip) }
                else -> status.value = t("Várias Lumikit PRO X4 responderam. Toque na desejada.")
            }
            if (!connected.value) client.stop()
        }
    }

    /**
     * Picking a node turns broadcast off, so the next connect aims at that single address.
     */
    fun pickNode(reply: ArtPollReply) {
        ip.value = reply.ip
        broadcast.value = false
        status.value = t("Lumikit PRO X4 em %s. Toque em Conectar.", reply.ip)
    }

    /**
     * A blank name or an empty channel list is refused with a status and false. Otherwise the type
     * gets a fresh UUID, is appended to the show and saved.
     */
    fun addType(name: String, channels: List<ChannelDef>, kind: FixtureKind): Boolean {
        val clean = name.trim()
        if (clean.isNotEmpty() && channels.isNotEmpty()) {
            update(show.value.copy(types = show.value.types + FixtureType(newId(), clean, channels, kind)))
            status.value = t("Tipo %s (%s) criado.", clean, ShowCatalog.kindLabel(kind))
            return true
        }
        status.value = t("O tipo precisa de nome e de ao menos um canal.")
        return false
    }

    /**
     * Same checks as addType, plus the id must exist. Only name, channels and kind change; the id
     * stays, so fixtures using the type pick up the new channel list.
     */
    fun updateType(typeId: String, name: String, channels: List<ChannelDef>, kind: FixtureKind): Boolean {
        val clean = name.trim()
        if (clean.isNotEmpty() && channels.isNotEmpty()) {
            if (show.value.types.none { it.id == typeId }) {
                status.value = t("Tipo não encontrado.")
                return false
            }
            update(show.value.copy(types = show.value.types.map {
                if (it.id == typeId) it.copy(name = clean, channels = channels, kind = kind) else it
            }))
            status.value = t("Tipo %s (%s) atualizado.", clean, ShowCatalog.kindLabel(kind))
            return true
        }
        status.value = t("O tipo precisa de nome e de ao menos um canal.")
        return false
    }

    /**
     * Refused while any fixture still uses the type. An unknown id returns false without touching
     * the status.
     */
    fun deleteType(typeId: String): Boolean {
        if (show.value.fixtures.any { it.typeId == typeId }) {
            status.value = t("Esse tipo ainda tem aparelhos incluídos.")
            return false
        }
        val name = show.value.types.firstOrNull { it.id == typeId }?.name ?: return false
        update(show.value.copy(types = show.value.types.filterNot { it.id == typeId }))
        status.value = t("Tipo %s excluído.", name)
        return true
    }

    // Importa os tipos de aparelho do arquivo escolhido; ids já usados recebem um novo.
    fun importTypes(uri: Uri): Boolean {
        // Unreadable or blank content and any decode exception all end with the same not-a-type
        // message. Only the types of the decoded show are taken; everything else in the file is
        // ignored.
        val text = runCatching {
            getApplication<Application>().contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
        }.getOrNull()
        if (text.isNullOrBlank()) {
            status.value = t("Esse arquivo não é um tipo de aparelho.")
            return false
        }
        return try {
            val incoming = ShowCodec.decode(text)
            if (incoming.types.isEmpty()) {
                status.value = t("Esse arquivo não tem tipo de aparelho.")
                return false
            }
            // used grows as each incoming type is assigned, so an id already in the show, or
            // repeated within the file itself, is replaced by a fresh UUID. Example: a show
            // holding id t1 and a file holding t1 and t1 keeps one new id for each imported copy.
            val used = show.value.types.map { it.id }.toMutableSet()
            val added = incoming.types.map { type ->
                val id = if (type.id in used) newId() else type.id
                used += id
                type.copy(id = id)
            }
            update(show.value.copy(types = show.value.types + added))
            status.value = if (added.size == 1) t("Tipo %s importado.", added.first().name)
            else t("%s tipos importados.", added.size)
            true
        } catch (e: Exception) {
            status.value = t("Esse arquivo não é um tipo de aparelho.")
            false
        }
    }

    /**
     * Primeiro endereço livre para um aparelho do tipo [typeId] na saída [output],
     * considerando os aparelhos já na planta. Retorna 1 quando o tipo não existe.
     */
    fun nextPatchAddress(output: Int, typeId: String): Int {
        val type = show.value.types.firstOrNull { it.id == typeId } ?: return 1
        return ShowEngine.nextAddress(show.value.fixtures, show.value.types.associateBy { it.id }, output, type.channels.size)
    }

    /**
     * Dry run of addFixture: the same planned batch checked against the current patch. Null means
     * the batch is invalid, with the status already set by plannedFixtures; an empty list means
     * there is no overlap.
     */
    fun overlapOnAdd(name: String, typeId: String, output: Int, address: Int, quantity: Int = 1): List<String>? {
        val fixtures = plannedFixtures(name, typeId, output, address, quantity) ?: return null
        val types = show.value.types.associateBy { it.id }
        return ShowEngine.overlapNotes(show.value.fixtures, fixtures, types)
    }

    /**
     * Adiciona um lote de aparelhos ao show. Devolve false quando o lote é
     * inválido ou quando há sobreposição ainda não confirmada.
     */
    fun addFixture(
        name: String,
        typeId: String,
        output: Int,
        address: Int,
        quantity: Int,
        confirmOverlap: Boolean,
    ): Boolean {
        // An invalid batch returns false. An overlap that is not yet confirmed returns false with
        // the first overlap note as status; calling again with confirmOverlap true stores the
        // batch anyway.
        val fixtures = plannedFixtures(name, typeId, output, address, quantity) ?: return false
        // Sobreposição não é proibida: o app só avisa e pede confirmação.
        val types = show.value.types.associateBy { it.id }
        val overlaps = ShowEngine.overlapNotes(show.value.fixtures, fixtures, types)
        if (overlaps.isNotEmpty() && !confirmOverlap) {
            status.value = overlaps.first()
            return false
        }
        val type = types[typeId] ?: return false // a checagem acima já garantiu que o tipo existe
        update(show.value.copy(fixtures = show.value.fixtures + fixtures))
        // Com fumaça ou strobe ligados fora do blackout, reenvia a saída para o aparelho novo já recebê-los.
        val hasWheel = type.channels.any { it.role == ChannelRole.FUMACA }
        // Smoke and strobe go out from the console sliders at frame build time, not from live, so
        // a new fixture with such a channel would wait for the next push to get them. Here its
        // output is resent at once, unless blackout is on.
        val newWheelOn = hasWheel && smoke.intValue > 0
        val hasStrobe = type.channels.any { it.role == ChannelRole.STROBE }
        val newStrobeOn = hasStrobe && strobe.intValue > 0
        if ((newWheelOn || newStrobeOn) && !blackout.value) push(setOf(output))
        val given = name.trim()
        val label = given.ifEmpty { type.name }
        // The status names the single fixture, or counts the batch and gives its first channel.
        status.value = if (quantity == 1) {
            I18n.t("%s no %s, canal %s.", label, ShowCatalog.outputLabel(output), ShowCatalog.dmx3(address))
        } else {
            I18n.t("%s aparelhos no %s, a partir do canal %s.", quantity, ShowCatalog.outputLabel(output), ShowCatalog.dmx3(address))
        }
        return true
    }

    /**
     * Monta o lote de aparelhos a criar, numerando "Nome 1", "Nome 2" etc. quando a
     * quantidade é maior que 1. Null quando não há o que montar (com a mensagem).
     */
    private fun plannedFixtures(
        name: String,
        typeId: String,
        output: Int,
        address: Int,
        quantity: Int,
    ): List<Fixture>? {
        // Each failing check sets its own status and returns null, so callers can simply return on
        // null without writing another message.
        val type = show.value.types.firstOrNull { it.id == typeId }
        if (type == null) {
            status.value = I18n.t("Escolha um tipo de aparelho.")
            return null
        }
        val channels = type.channels.size
        if (channels < 1) {
            status.value = I18n.t("Esse tipo não tem canais.")
            return null
        }
        if (quantity < 1) {
            status.value = I18n.t("Informe a quantidade.")
            return null
        }
        val given = name.trim()
        val label = given.ifEmpty { type.name }
        // Outputs are numbered 0 to 3 internally and shown as universes 1 to 4 in the message.
        if (output !in 0..3 || address !in 1..ShowEngine.CHANNELS) {
            status.value = I18n.t("Endereço de 1 a 512 e um dos universos 1 a 4.")
            return null
        }
        // Cabe na grade: o último bloco precisa terminar até o canal 512.
        val starts = List(quantity) { address + it * channels }
        // Each copy starts right after the previous block. Example, with ShowEngine.CHANNELS at
        // 512 as the status text states: address 500, a 3-channel type and quantity 4 give starts
        // 500, 503, 506, 509; the last block ends at 511 and fits. Quantity 5 adds a start at 512
        // that would end at 514, so the whole batch is refused.
        if (starts.any { it !in 1..ShowEngine.CHANNELS || it + channels - 1 > ShowEngine.CHANNELS }) {
            status.value = I18n.t("A quantidade não cabe a partir do canal %s.", ShowCatalog.dmx3(address))
            return null
        }
        // Stage spots continue from the current fixture count, four to a row. Example: with 5
        // fixtures already patched, the first new one takes slot 5, column 1 and row 1, so x =
        // 0.04 + 0.22 = 0.26 and y = 0.08 + 0.22 = 0.30. From the twenty-first slot on, y goes
        // past 1.
        val base = show.value.fixtures.size
        // Palco: grade 4 colunas, linha a cada 4 (x em 4%–70%, y em 8%+).
        return starts.mapIndexed { i, start ->
            val slot = base + i
            Fixture(
                id = newId(),
                name = if (quantity == 1) label else "$label ${i + 1}",
                typeId = typeId,
                output = output,
                address = start,
                x = 0.04f + (slot % 4) * 0.22f,
                y = 0.08f + (slot / 4) * 0.22f,
            )
        }
    }

    /**
     * Monta a edição em lote dos selecionados, sem tocar em nada se o lote for
     * inválido. Com [relocate], só o primeiro muda de tipo, saída e endereço;
     * sem ele, todos só trocam de tipo. Null quando não há o que aplicar.
     */
    private fun plannedEdits(
        ids: Collection<String>,
        typeId: String,
        output: Int,
        address: Int,
        relocate: Boolean,
    ): List<Fixture>? {
        // Shares the type checks of plannedFixtures. Nothing here writes to the show; the result
        // only feeds overlapOnEdit and saveFixtureEdit.
        val type = show.value.types.firstOrNull { it.id == typeId }
        if (type == null) {
            status.value = I18n.t("Escolha um tipo de aparelho.")
            return null
        }
        val channels = type.channels.size
        if (channels < 1) {
            status.value = I18n.t("Esse tipo não tem canais.")
            return null
        }
        val chosen = ids.toSet()
        // Ids not found in the patch are dropped. When none is left, the result is null with no
        // status message.
        val original = show.value.fixtures.filter { it.id in chosen }
        if (original.isEmpty()) return null
        if (relocate) {
            if (output !in 0..3 || address !in 1..ShowEngine.CHANNELS) {
                status.value = I18n.t("Endereço de 1 a 512 e um dos universos 1 a 4.")
                return null
            }
            if (address + channels - 1 > ShowEngine.CHANNELS) {
                status.value = I18n.t("%s não cabe a partir do canal %s.", original.first().name, ShowCatalog.dmx3(address))
                return null
            }
            // Relocation applies only to the first matching fixture; saveFixtureEdit turns it on
            // only for a single target.
            return listOf(original.first().copy(typeId = typeId, output = output, address = address))
        }
        // Without relocation each fixture keeps its address. The first one whose new type would
        // run past the last channel fails the whole batch, and its name goes into the status.
        val updated = original.map { f -> f.copy(typeId = typeId) }
        val overflow = updated.firstOrNull { it.address + channels - 1 > ShowEngine.CHANNELS }
        if (overflow != null) {
            status.value = I18n.t("%s não cabe a partir do canal %s.", overflow.name, ShowCatalog.dmx3(overflow.address))
            return null
        }
        return updated
    }

    /** Remove aparelhos (e os tira das cenas, grupos e seleção). Grupos que ficam vazios viram null. */
    fun deleteFixtures(ids: Collection<String>) {
        val doomed = ids.toSet()
        if (doomed.isEmpty()) return
        val current = show.value
        // Scene levels are keyed by fixture id, so subtracting the doomed set drops their entries.
        // Group slots keep their positions: a group left empty becomes null instead of being
        // removed from the list.
        update(
            current.copy(
                fixtures = current.fixtures.filterNot { it.id in doomed },
                scenes = current.scenes.map { it.copy(levels = it.levels - doomed) },
                groups = current.groups.map { group ->
                    val trimmed = group?.fixtureIds?.filterNot { it in doomed }.orEmpty()
                    if (group != null && trimmed.isNotEmpty()) group.copy(fixtureIds = trimmed) else null
                },
            ),
        )
        // The selection is trimmed as well, so later actions don't target ids that no longer
        // exist.
        selected.value = selected.value - doomed
    }

    /** Move aparelhos pelo palco (relativo); [persist] segue para update. */
    fun moveFixtures(ids: Set<String>, dx: Float, dy: Float, persist: Boolean = true) {
        // Offsets are added as given; positions are not clamped to the floor.
        if (ids.isEmpty()) return
        val current = show.value
        update(
            current.copy(
                fixtures = current.fixtures.map { f ->
                    if (f.id !in ids) f else f.copy(x = f.x + dx, y = f.y + dy)
                },
            ),
            persist = persist,
        )
    }

    /** Aponta aparelhos (gesto do palco): yaw com volta completa, tilt limitado. */
    fun aimFixtures(ids: Set<String>, dyaw: Float, dtilt: Float, persist: Boolean = true) {
        if (ids.isEmpty()) return
        val current = show.value
        update(
            current.copy(
                fixtures = current.fixtures.map { f ->
                    if (f.id !in ids) {
                        f
                    } else {
                        // Kotlin's % keeps the sign of the dividend, so a negative result is
                        // brought back into 0 to 360 by adding 360. Example: yaw 10 with dyaw -30
                        // gives -20, which is stored as 340. Tilt is clamped to -80 through 80.
                        val yaw = (f.yaw + dyaw) % 360f
                        f.copy(yaw = if (yaw < 0) yaw + 360f else yaw, tilt = (f.tilt + dtilt).coerceIn(-80f, 80f))
                    }
                },
            ),
            persist = persist,
        )
    }

    /**
     * Posa vários aparelhos de uma vez: posição, altura, yaw normalizado e tilt
     * limitado como em [aimFixtures].
     */
    internal fun poseFixtures(poses: Map<String, FixturePose>, persist: Boolean = true) {
        if (poses.isEmpty()) return
        val current = show.value
        update(
            current.copy(
                fixtures = current.fixtures.map { f ->
                    val p = poses[f.id] ?: return@map f
                    // Example: a pose yaw of 725 is stored as 5, and -90 as 270. Position and lift
                    // are taken as given, without clamping.
                    val yaw = p.yaw % 360f // normaliza para 0..360
                    f.copy(
                        x = p.x,
                        y = p.y,
                        yaw = if (yaw < 0) yaw + 360f else yaw,
                        tilt = p.tilt.coerceIn(-80f, 80f),
                        lift = p.lift,
                    )
                },
            ),
            persist = persist,
        )
    }

    /** Sobe/desce aparelhos no palco (relativo). */
    fun liftFixtures(ids: Set<String>, dlift: Float, persist: Boolean = true) {
        // A zero change returns early, so nothing is saved. Lift has no limit here.
        if (ids.isEmpty() || dlift == 0f) return
        val current = show.value
        update(
            current.copy(
                fixtures = current.fixtures.map { f ->
                    if (f.id !in ids) f else f.copy(lift = f.lift + dlift)
                },
            ),
            persist = persist,
        )
    }

    /**
     * Zeroes yaw, tilt and lift and puts each fixture back on the non-floor mount. Unlike the
     * other pose edits, the caller must say whether to save.
     */
    fun resetPose(ids: Set<String>, persist: Boolean) {
        if (ids.isEmpty()) { status.value = I18n.t("Selecione os aparelhos."); return }
        val f = show.value
        update(f.copy(fixtures = f.fixtures.map {
            if (it.id in ids) it.copy(yaw = 0f, tilt = 0f, lift = 0f, floor = false)
            else it
        }), persist)
    }

    /**
     * Flips each fixture's own floor flag, so a mixed selection stays mixed rather than being
     * aligned.
     */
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
        // Always saves. Fixtures missing from the backup keep their current pose.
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
        // homeIfUnset first parks the head when both its pan and tilt read 0 or are missing. With
        // an aim, a tap never deselects: the fixture is added or kept. Without pan or tilt
        // channels the tap toggles, like toggleSelected.
        val f = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return null
        if (homeIfUnset) homeMovingIfUnset(f)
        val a = fixtureAim(f)
        selected.value = if (a != null) (if (fixtureId in selected.value) selected.value else selected.value + fixtureId)
        else if (fixtureId in selected.value) selected.value - fixtureId else selected.value + fixtureId
        return a
    }

    /**
     * Only one fixture is located at a time. The outputs of the fixtures being released are
     * collected before clearing them without pushing, so a single push at the end resends both the
     * old outputs and the new one. The current levels go into locateHold so that clearLocate can
     * put them back.
     */
    fun toggleLocate(fixtureId: String) {
        if (fixtureId in located.value) {
            clearLocate(fixtureId); return
        }
        val outputs = located.value.mapNotNull { id -> show.value.fixtures.firstOrNull { it.id == id }?.output }.toMutableSet()
        located.value.toList().forEach { clearLocate(it, pushNow = false) }
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return
        val type = typeOf(fixture) ?: return
        val current = ShowEngine.read(live, fixture, type.channels.size)
        locateHold[fixtureId] = current.copyOf()
        ShowEngine.overlay(live, fixture, ShowEngine.locateLevels(type, current), type)
        located.value = setOf(fixtureId)
        outputs.add(fixture.output)
        revision.intValue += 1
        status.value = if (push(outputs)) I18n.t("%s no full para localizar no palco.", fixture.name)
        else I18n.t("%s no full para localizar. Conecte na PRO X4 para enviar.", fixture.name)
    }

    /**
     * Writes the held levels back into live. If an effect still drives the fixture, a whole effect
     * frame is repainted at the last phase and all outputs it writes are pushed, so the fixture
     * returns to its effect's current look rather than to the held values.
     */
    private fun clearLocate(fixtureId: String, pushNow: Boolean = true) {
        val held = locateHold.remove(fixtureId)?.copyOf()
        located.value -= fixtureId
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId }
        if (held != null && fixture != null) ShowEngine.overlay(live, fixture, held, typeOf(fixture))
        val inEffect = effectRuns.any { fixtureId in it.ids }
        val out = buildSet {
            if (inEffect) addAll(paintLayers(motionPhase))
            else fixture?.let { add(it.output) }
        }
        if (pushNow) {
            revision.intValue += 1
            status.value = if (push(out)) I18n.t("Locate desligado. O último quadro volta.") else I18n.t("Locate desligado.")
        }
    }

    /**
     * Forgets locate without restoring any levels; used when live is being zeroed or a new show
     * replaces the old one.
     */
    private fun dropLocate() {
        locateHold.clear()
        located.value = emptySet()
    }

    /**
     * Writes one channel straight into live, relative to the fixture's address. Example: address
     * 10 and channelIndex 2 give absolute index 11, which is channel 12. Effects are stopped first
     * so the next frame doesn't overwrite the test value.
     */
    fun testFixtureSlot(fixtureId: String, channelIndex: Int, value: Int) {
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return
        val type = typeOf(fixture) ?: return
        // Canal RESET nunca é acionado pelo teste.
        if (type.channels.getOrNull(channelIndex)?.role == ChannelRole.RESET) return
        val absolute = fixture.address - 1 + channelIndex
        if (fixture.output !in live.indices || absolute !in live[fixture.output].indices) return
        stopEffect()
        live[fixture.output][absolute] = value.coerceIn(0, 255).toByte()
        revision.intValue += 1
        push(setOf(fixture.output))
    }

    /**
     * Reads the fixture's whole block, changes one value, and writes the block back through
     * overlay; a false overlay means the block does not fit in its output. revision is bumped only
     * when push reports a send.
     */
    fun setFixtureChannel(fixtureId: String, channel: Int, value: Int) {
        stopEffect()
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return
        val type = typeOf(fixture) ?: return
        if (channel !in type.channels.indices) return
        if (type.channels[channel].role == ChannelRole.RESET) return
        val current = ShowEngine.read(live, fixture, type.channels.size)
        current[channel] = value.coerceIn(0, 255)
        if (ShowEngine.overlay(live, fixture, current, type)) {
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
        // The edited fixtures are compared only with the other fixtures, never with their own old
        // placement.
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
        // Null type, output and address mean the current type is kept and relocation is off.
        // Overlap is passed as already confirmed because no address changes.
        return saveFixtureEdit(ids, null, null, null, defaults, invert, true)
    }

    /**
     * All targets must share one type, or nothing happens. Relocation needs exactly one target
     * with both output and address given. After validation, defaults and inversion are cleaned for
     * the new type, scene and pad levels of the edited fixtures are remapped from the old type to
     * the new one, and live levels are remapped the same way and pushed.
     */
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
        val relocate = targets.size == 1 && output != null && address != null
        val nextTypeId = typeId ?: oldType.id
        val nextType = current.types.firstOrNull { it.id == nextTypeId } ?: return false
        val edited = plannedEdits(ids, nextTypeId, output ?: 0, address ?: 1, relocate) ?: return false
        val types = current.types.associateBy { it.id }
        val overlapWarnings = ShowEngine.overlapNotes(current.fixtures.filter { it.id !in ids.toSet() }, edited, types)
        if (overlapWarnings.isNotEmpty() && !confirmOverlap) {
            status.value = overlapWarnings.first()
            return false
        }

        val count = nextType.channels.size
        // Reset channels always get 0 and pan and tilt get 127, whatever was passed in. Other
        // roles take the given value clamped to 0 to 255, or 0 when the list is too short.
        val cleanDefaults = List(count) { index ->
            when (nextType.channels[index].role) {
                ChannelRole.RESET -> 0
                ChannelRole.PAN, ChannelRole.TILT -> 127
                else -> (defaults.getOrNull(index) ?: 0).coerceIn(0, 255)
            }
        }
        // Inversion is kept only on pan, tilt and strobe channels, the roles that applyInvert and
        // houseFrame flip; any other flag is dropped.
        val cleanInvert = List(count) { index ->
            val role = nextType.channels[index].role
            index in invert.indices && invert[index] &&
                (role == ChannelRole.PAN || role == ChannelRole.TILT || role == ChannelRole.STROBE)
        }
        val editById = edited.associateBy { it.id }
        val editedIds = editById.keys
        // Live levels are read with the old type and old address before update changes the patch;
        // overlay afterwards writes the remapped values at the new address and layout.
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
        // Every edited fixture gets the same defaults and invert lists, sized for the new type.
        val updatedFixtures = current.fixtures.map { fixture -> editById[fixture.id]?.copy(defaults = cleanDefaults, invert = cleanInvert) ?: fixture }
        update(current.copy(fixtures = updatedFixtures, scenes = updatedScenes, execPads = updatedPads))

        val changedOutputs = linkedSetOf<Int>()
        targets.forEach { before ->
            val after = editById[before.id] ?: return@forEach
            val values = ShowEngine.remapValues(oldType, nextType, oldValues[before.id] ?: emptyList())
            if (ShowEngine.overlay(live, after, values.toIntArray(), nextType)) changedOutputs += after.output
        }
        if (changedOutputs.isNotEmpty()) {
            revision.value += 1
            // One target is named with its output and channel, several are counted. No status is
            // set when no output changed.
            val target = if (targets.size == 1) (editById[targets.first().id] ?: targets.first()).let {
                I18n.t("%s no %s, canal %s", it.name, ShowCatalog.outputLabel(it.output), ShowCatalog.dmx3(it.address))
            } else I18n.t("%s aparelhos", targets.size)
            status.value = if (push(changedOutputs)) I18n.t("%s atualizado.", target)
            else I18n.t("%s atualizado. Conecte na PRO X4 para enviar.", target)
        }
        return true
    }

    /**
     * channel is 1-based, and an output or channel out of range reads as 0. The and 255 turns the
     * signed byte into 0 to 255.
     */
    fun dmxLevel(output: Int, channel: Int) = if (output in live.indices && channel in 1..ShowEngine.CHANNELS) live[output][channel - 1].toInt() and 255 else 0

    /**
     * Raw channel write from the DMX grid. A slot that is the reset channel of any patched fixture
     * is refused. The value also goes into testerHold, so it stays on the outgoing frame over
     * effects and pads until setChannelTester(false) or clearAllDmx releases it.
     */
    fun setDmxChannel(output: Int, channel: Int, value: Int) {
        if (output !in live.indices || channel !in 1..ShowEngine.CHANNELS) return
        if (isResetSlot(output, channel)) return
        stopEffect()
        val clean = value.coerceIn(0, 255)
        live[output][channel - 1] = clean.toByte()
        testerHold[output][channel - 1] = clean
        if (!push(setOf(output))) status.value = I18n.t("Canal %s em %s. Conecte na PRO X4 para enviar.", ShowCatalog.dmx3(channel), clean)
    }

    /**
     * Turning the tester on only stops effects. Turning it off releases every hold and resends
     * each output that had one, plus every output that carries fixtures, so frames fall back to
     * live.
     */
    fun setChannelTester(active: Boolean) {
        if (active) { stopEffect(); return }
        val outputs = linkedSetOf<Int>()
        testerHold.forEachIndexed { output, channels ->
            if (channels.any { it >= 0 }) outputs += output
            channels.fill(-1)
        }
        outputs += show.value.fixtures.map { it.output }
        push(outputs)
    }

    /**
     * Arms every fixture first, so the zeroed show levels also reach routed house fixtures. It
     * then stops effects and locate, zeroes live and all tester holds, and deletes every channel
     * note. All four outputs are pushed.
     */
    fun clearAllDmx() {
        arm(show.value.fixtures.map { it.id })
        stopEffect(); dropLocate(); live.forEach { it.fill(0) }; testerHold.forEach { it.fill(-1) }
        if (show.value.annotations.isNotEmpty()) update(show.value.copy(annotations = emptyList()))
        revision.value += 1
        val outputs = (0..3).toSet()
        status.value = if (push(outputs)) I18n.t("Canais DMX e anotações em zero.") else I18n.t("Canais DMX e anotações em zero. Conecte na PRO X4 para enviar.")
    }

    /**
     * At most one note exists per output and channel, because saveChannelNote replaces any earlier
     * note before adding.
     */
    fun channelNote(output: Int, channel: Int) = show.value.annotations.firstOrNull {
        it.output == output && it.channel == channel
    }

    /**
     * Replaces any note on the same output and channel, then keeps the list sorted by output and
     * then channel. A blank name falls back to the role label.
     */
    fun saveChannelNote(output: Int, channel: Int, role: ChannelRole, name: String = ShowCatalog.roleLabel(role)): Boolean {
        if (output !in 0..3 || channel !in 1..ShowEngine.CHANNELS) return false
        val clean = name.trim().ifEmpty { ShowCatalog.roleLabel(role) }
        val note = ChannelNote(output, channel, role, clean)
        update(show.value.copy(annotations = (show.value.annotations.filterNot {
            it.output == output && it.channel == channel
        } + note).sortedWith(compareBy(ChannelNote::output, ChannelNote::channel))))
        revision.value += 1
        status.value = I18n.t("Anotação %s em %s: %s.", ShowCatalog.dmx3(channel), ShowCatalog.outputLabel(output), note.name)
        return true
    }

    /** Importa as anotações de [output] como uma lista contígua de canais [inicial..final];
     *  canais sem anotação entram como OUTROS. Null = sem anotações nessa saída. */
    fun importAnnotations(output: Int): List<ChannelDef>? {
        val found = show.value.annotations.filter { it.output == output }.sortedBy { it.channel }
        if (found.isEmpty()) {
            status.value = I18n.t("Não há anotações no %s.", ShowCatalog.outputLabel(output))
            return null
        }
        val start = found.first().channel
        val end = found.last().channel
        val byChannel = found.associateBy { it.channel }
        // Example: notes on channels 5, 6 and 9 give five channel definitions covering 5 to 9,
        // with 7 and 8 added as OTHER.
        val channels = (start..end).map { slot ->
            val ann = byChannel[slot]
            if (ann != null) {
                ChannelDef(ann.name, ann.role)
            } else {
                ChannelDef(ShowCatalog.roleLabel(ChannelRole.OTHER), ChannelRole.OTHER)
            }
        }
        status.value = I18n.t("%s canais a partir de %s no %s.", channels.size,
            ShowCatalog.dmx3(start), ShowCatalog.outputLabel(output))
        return channels
    }

    /** Nível atual do canal [channel] do aparelho. RESET sempre lê como 0. */
    fun level(fixtureId: String, channel: Int): Int {
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return 0
        val type = typeOf(fixture) ?: return 0
        if (type.channels.getOrNull(channel)?.role == ChannelRole.RESET) return 0
        val levels = ShowEngine.read(live, fixture, type.channels.size)
        return levels.getOrElse(channel) { 0 }
    }

    /** Aplica uma cena a todos os aparelhos do tipo [typeId]. */
    fun applyPreset(typeId: String, kind: PresetKind) {
        // Effects stop first so the loop does not paint over the preset.
        stopEffect()
        val type = show.value.types.firstOrNull { it.id == typeId } ?: return
        val preset = ShowEngine.preset(type, kind)
        // The preset goes to every fixture of that type, selected or not; a fixture whose block
        // does not fit its output is skipped.
        val targets = show.value.fixtures.filter { it.typeId == typeId }
        if (targets.isEmpty()) {
            status.value = I18n.t("Inclua um aparelho do tipo %s antes de usar a cena.", type.name)
            return
        }
        val outs = mutableSetOf<Int>()
        targets.forEach { fixture ->
            if (ShowEngine.overlay(live, fixture, preset, type)) outs += fixture.output
        }
        revision.intValue++
        status.value = if (push(outs)) I18n.t("%s em %s.", ShowCatalog.presetLabel(kind), type.name)
        else I18n.t("%s montado. Conecte na PRO X4 para enviar.", ShowCatalog.presetLabel(kind))
    }

    /** Pinta a cor de [swatch] nos aparelhos-alvo, com a força de colorIntensity. */
    fun applyColor(swatch: ColorSwatch) {
        // With nothing selected this acts on the whole patch, through effectTargets.
        val targets = effectTargets()
        if (targets.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos para usar a paleta.")
            return
        }
        val alvo = targets.map { it.id }.toSet()
        // Colour effects on these fixtures give them up first; otherwise the next effect frame
        // would paint over the swatch.
        dropIdsFromLayers(alvo, setOf(EffectLayer.COLOR))
        val dimADono = idsOnLayer(EffectLayer.DIMMER)
        val outs = mutableSetOf<Int>()
        val pintados = mutableSetOf<String>()
        targets.forEach { fixture ->
            val type = typeOf(fixture) ?: return@forEach
            val state = ShowEngine.read(live, fixture, type.channels.size)
            // Se o dimmer do aparelho está numa camada de efeito, a cor não o assume.
            val assumirDimmer = fixture.id !in dimADono
            // paintColor edits state in place; a false result is taken to mean the type had
            // nothing it could paint, and the fixture is skipped.
            val pintou = ShowEngine.paintColor(type, state, swatch, colorIntensity.intValue, assumirDimmer)
            if (pintou && ShowEngine.overlay(live, fixture, state, type)) {
                outs += fixture.output
                pintados += fixture.id
            }
        }
        if (pintados.isEmpty()) {
            status.value = I18n.t("Esses aparelhos não têm canal de cor nem intensidade.")
            return
        }
        // Registra os aparelhos pintados no slot desta paleta.
        putNamedSlot(colorSlots, swatch.name, pintados)
        activeColor.value = swatch.name
        revision.intValue++
        status.value = if (push(outs)) I18n.t("Cor %s em %s aparelhos.", swatch.name, pintados.size)
        else I18n.t("Cor %s montada. Conecte na PRO X4 para enviar.", swatch.name)
    }

    /** Canais para os faders de efeito dos aparelhos-alvo, deduplicados por (papel, nome).
     *  RESET nunca aparece; todos os canais de Strobe viram UM fader só. */
    fun effectFaderChannels(): List<ChannelDef> {
        // Example: two types whose first channel is a DIMMER named Dim in one and Dimmer in the
        // other give two dimmer faders; if both names are blank, both fall back to the role label
        // and give one.
        val seen = LinkedHashSet<Pair<ChannelRole, String>>()
        var strobeName: String? = null
        val channels = mutableListOf<ChannelDef>()
        for (fixture in effectTargets()) {
            val type = typeOf(fixture) ?: continue
            for (channel in type.channels) {
                if (channel.role == ChannelRole.RESET) continue
                // Canal sem nome usa o rótulo do papel.
                val name = channel.name.trim().ifEmpty { ShowCatalog.roleLabel(channel.role) }
                if (channel.role == ChannelRole.STROBE) {
                    if (strobeName == null) {
                        strobeName = name
                        channels += channel.copy(name = name)
                    }
                    continue
                }
                if (seen.add(channel.role to name)) {
                    channels += channel.copy(name = name)
                }
            }
        }
        return channels
    }

    /** Nível 0..255 do primeiro canal com este PAPEL (e, se pedido, este NOME) nos aparelhos-alvo.
     *  Com movimento rodando, pan/tilt mostram a posição de origem. */
    fun channelLevel(role: ChannelRole, name: String? = null): Int {
        val mRun = motionRunForTargets()
        if (mRun != null) {
            val fx = effectTargets().firstOrNull { it.id in mRun.ids }?.id
            // The home of the first target the run drives is shown; a run may keep a separate home
            // for each of its fixtures.
            val h = if (fx != null) mRun.home(fx) else mRun.originPan to mRun.originTilt
            if (role == ChannelRole.PAN) return h.first
            if (role == ChannelRole.TILT) return h.second
        }
        if (role == ChannelRole.RESET) return 0
        // Levels come from the first target that has a matching channel, so other targets may hold
        // different values.
        val monitor = effectTargets().firstOrNull { f ->
            val t = typeOf(f); t != null && t.channels.any { it.role == role && (name == null || it.name == name) }
        } ?: return 0
        val t = typeOf(monitor) ?: return 0
        val lvl = ShowEngine.read(live, monitor, t.channels.size)
        val idx = t.channels.indexOfFirst { it.role == role && (name == null || it.name == name) }
        if (idx < 0) return 0
        return lvl.getOrElse(idx) { 0 }.coerceIn(0, 255)
    }

    /** Escreve [value] em todos os canais com este PAPEL (e, se pedido, este NOME) dos
     *  aparelhos-alvo. Com movimento rodando, pan/tilt movem a origem do movimento. */
    fun setChannelLevel(role: ChannelRole, name: String?, value: Int) {
        if (role == ChannelRole.RESET) return
        val level = value.coerceIn(0, 255)
        // While a motion or rhythm run drives the targets, pan and tilt move the run's origin
        // instead of live, because the loop renders those channels from the origin each frame.
        if (motionRunForTargets() != null && (role == ChannelRole.PAN || role == ChannelRole.TILT)) {
            updateMotionOrigin(
                if (role == ChannelRole.PAN) level else null,
                if (role == ChannelRole.TILT) level else null,
            )
            revision.intValue++
            return
        }
        // Effects on the layers that can drive this role release the targets, so the manual value
        // is not overwritten on the next frame.
        dropIdsFromLayers(effectTargets().map { it.id }.toSet(), layersForRole(role))
        val outs = mutableSetOf<Int>()
        var painted = 0
        for (fixture in effectTargets()) {
            val type = typeOf(fixture) ?: continue
            if (type.channels.none { it.role == role && (name == null || it.name == name) }) continue
            val levels = ShowEngine.read(live, fixture, type.channels.size)
            var wrote = false
            type.channels.forEachIndexed { index, channel ->
                if (index < levels.size && channel.role == role && (name == null || channel.name == name)) {
                    levels[index] = level
                    wrote = true
                }
            }
            if (wrote && ShowEngine.overlay(live, fixture, levels, type)) {
                outs += fixture.output
                painted++
            }
        }
        // When no channel was written, there is no revision bump and no push.
        if (painted == 0) return
        // O dimmer geral também é a força da cor.
        if (role == ChannelRole.DIMMER && name == null) {
            colorIntensity.intValue = level
        }
        revision.intValue++
        push(outs)
    }

    /** Define a intensidade (0..255) e a escreve no dimmer dos aparelhos-alvo. */
    fun setColorIntensity(value: Int) {
        // The value is stored even when there are no targets, so the next applyColor still uses
        // it.
        val level = value.coerceIn(0, 255)
        colorIntensity.intValue = level
        val targets = effectTargets()
        if (targets.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos para usar a intensidade.")
            return
        }
        // Dimmer and rhythm runs release the targets, since both write the dimmer channel.
        dropIdsFromLayers(targets.map { it.id }.toSet(), setOf(EffectLayer.DIMMER, EffectLayer.RITMO))
        val outs = mutableSetOf<Int>()
        var painted = 0
        for (fixture in targets) {
            val type = typeOf(fixture) ?: continue
            if (ShowEngine.writeRole(live, fixture, type, ChannelRole.DIMMER, level)) {
                outs += fixture.output
                painted++
            }
        }
        if (painted == 0) {
            status.value = I18n.t("Esses aparelhos não têm canal de intensidade.")
            return
        }
        revision.intValue++
        status.value = if (push(outs)) I18n.t("Intensidade %s.", level)
        else I18n.t("Intensidade %s montada. Conecte na PRO X4 para enviar.", level)
    }

    /**
     * Paints swatch.dmx into the gobo channel of each target, records the painted ids under the
     * swatch name, and makes that name active. Fixtures without a gobo channel are skipped.
     */
    fun applyGobo(swatch: GoboSwatch) {
        val targets = effectTargets()
        if (targets.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos para usar a paleta.")
            return
        }
        // Um gobo da roda por vez por aparelho.
        dropIdsFromLayers(targets.map { it.id }.toSet(), setOf(EffectLayer.GOBO))
        val outputs = LinkedHashSet<Int>()
        val painted = LinkedHashSet<String>()
        for (fixture in targets) {
            val type = typeOf(fixture) ?: continue
            val levels = ShowEngine.read(live, fixture, type.channels.size)
            if (ShowEngine.paintGobo(type, levels, swatch.dmx) &&
                ShowEngine.overlay(live, fixture, levels, type)) {
                outputs.add(fixture.output)
                painted.add(fixture.id)
            }
        }
        if (painted.isEmpty()) {
            status.value = I18n.t("Nenhum aparelho da seleção tem canal Gobo. No tipo, acrescente o canal Gobo na ordem do manual.")
            return
        }
        putNamedSlot(goboSlots, swatch.name, painted)
        activeGobo.value = swatch.name
        revision.intValue = revision.intValue + 1
        status.value = if (push(outputs))
            I18n.t("Gobo %s, valor %s, em %s aparelhos.", swatch.name, swatch.dmx, painted.size)
        else
            I18n.t("Gobo %s, valor %s, montado. Conecte na PRO X4 para enviar.", swatch.name, swatch.dmx)
    }

    /** Zera os canais de cor (R, G, B, W, A) dos aparelhos selecionados. */
    fun clearColor() {
        // Works only on the explicit selection, unlike applyColor, which falls back to all
        // fixtures. Colour effects and palette membership go first, and the active palette moves
        // to any name still holding fixtures, or to null.
        val targets = selectedFixtures()
        if (targets.isEmpty()) {
            status.value = I18n.t("Selecione os aparelhos para limpar a cor.")
            return
        }
        dropIdsFromLayers(targets.map { it.id }.toSet(), setOf(EffectLayer.COLOR))
        stripNamedSlot(colorSlots, targets.map { it.id }.toSet())
        if (colorSlots.value[activeColor.value].isNullOrEmpty()) {
            activeColor.value = colorSlots.value.keys.firstOrNull()
        }
        val canaisCor = setOf(
            ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE,
            ChannelRole.WHITE, ChannelRole.AMBER,
        )
        val outputs = LinkedHashSet<Int>()
        var count = 0
        for (fixture in targets) {
            val type = typeOf(fixture) ?: continue
            val levels = ShowEngine.read(live, fixture, type.channels.size)
            if (ShowEngine.clearChannels(type, levels, canaisCor) &&
                ShowEngine.overlay(live, fixture, levels, type)) {
                outputs.add(fixture.output)
                count++
            }
        }
        if (count == 0) {
            status.value = I18n.t("Esses aparelhos não têm canal de cor.")
            return
        }
        revision.intValue = revision.intValue + 1
        status.value = if (push(outputs))
            I18n.t("Cor limpa em %s aparelhos.", count)
        else
            I18n.t("Cor limpa. Conecte na PRO X4 para enviar.")
    }

    /** Zera o canal Gobo dos aparelhos selecionados. */
    fun clearGobo() {
        // Gobo 0 is the clear value here, the same one removeFromGobo paints.
        val targets = selectedFixtures()
        if (targets.isEmpty()) {
            status.value = I18n.t("Selecione os aparelhos para limpar o gobo.")
            return
        }
        dropIdsFromLayers(targets.map { it.id }.toSet(), setOf(EffectLayer.GOBO))
        stripNamedSlot(goboSlots, targets.map { it.id }.toSet())
        if (goboSlots.value[activeGobo.value].isNullOrEmpty()) {
            activeGobo.value = goboSlots.value.keys.firstOrNull()
        }
        val outputs = LinkedHashSet<Int>()
        var count = 0
        for (fixture in targets) {
            val type = typeOf(fixture) ?: continue
            val levels = ShowEngine.read(live, fixture, type.channels.size)
            if (ShowEngine.paintGobo(type, levels, 0) &&
                ShowEngine.overlay(live, fixture, levels, type)) {
                outputs.add(fixture.output)
                count++
            }
        }
        if (count == 0) {
            status.value = I18n.t("Nenhum aparelho da seleção tem canal Gobo.")
            return
        }
        revision.intValue = revision.intValue + 1
        status.value = if (push(outputs))
            I18n.t("Gobo limpo em %s aparelhos.", count)
        else
            I18n.t("Gobo limpo. Conecte na PRO X4 para enviar.")
    }

    /**
     * Cor do aparelho para o mapa de palco: RGB dos níveis ao vivo, com master,
     * blackout e estrobo aplicados, e a cor mais próxima do catálogo.
     */
    fun fixtureSwatch(fixture: Fixture): Pair<IntArray, ColorSwatch> {
        // These bare reads register dependencies, so a composable calling this recomposes when
        // levels, master, blackout, strobe or locate change.
        revision.intValue
        master.intValue // o mapa reflete o master do palco
        blackout.value
        strobe.intValue // e o estrobo, para o círculo piscar junto
        located.value
        if (fixture.id in located.value) {
            // Localizador ativo: o círculo aparece em branco.
            return intArrayOf(255, 255, 255) to ShowCatalog.colors
                .first { it.name == I18n.t("Branco") }
        }
        val type = typeOf(fixture)
        val rgb = if (type == null) intArrayOf(0, 0, 0) else {
            val raw = ShowEngine.read(live, fixture, type.channels.size)
            val base = ShowEngine.levelsRgb(type, raw)
            shownIntensity(type, raw, base)
        }
        // nearestColor maps the shown RGB to the closest catalogue swatch for the label.
        return rgb to ShowEngine.nearestColor(rgb)
    }

    /** Aplica blackout, dimmer, master e o gate do estrobo ao RGB base do aparelho. */
    private fun shownIntensity(type: FixtureType, raw: IntArray, base: IntArray): IntArray {
        if (blackout.value) return intArrayOf(0, 0, 0)
        val dimAt = type.channels.indexOfFirst { it.role == ChannelRole.DIMMER }
        if (dimAt < 0) return base
        val cores = type.channels.any {
            it.role == ChannelRole.RED || it.role == ChannelRole.GREEN ||
            it.role == ChannelRole.BLUE || it.role == ChannelRole.WHITE ||
            it.role == ChannelRole.AMBER
        }
        // Example: a dimmer at 128 with master 255 on a colour type gives gain 128/255 ≈ 0.502, so
        // a base of (255, 0, 0) shows as (128, 0, 0). A type with a dimmer but no colour channel
        // is scaled by master alone.
        val dim = (raw.getOrElse(dimAt) { 0 }).coerceIn(0, 255)
        val master = this.master.intValue.coerceIn(0, 255) / 255.0
        // Canal de DIMMER mestra na cor; sem canal de cor, só o master.
        val ganho = if (cores) (dim / 255.0) * master else master
        val shown = IntArray(base.size) { i ->
            (base[i] * ganho).roundToInt().coerceIn(0, 255)
        }
        // Strobe: gate on/off na cadência, sem atenuação.
        val strb = strobe.intValue
        if (strb <= 0) return shown
        if (type.channels.none { it.role == ChannelRole.STROBE }) return shown
        // The gate rate runs from about 0.66 Hz at strobe 1 to 16.6 Hz at 255, and the fixture
        // shows lit during the first 45% of each cycle. Example: at 255 one cycle lasts about 60
        // ms, lit for about 27 ms. The 33 ms revision ticks of setStrobe make the map evaluate
        // this again.
        val aceso = (System.nanoTime() / 1e9 * (0.6 + 16.0 * (strb / 255.0))) % 1.0 < 0.45
        return if (aceso) shown else IntArray(shown.size)
    }

    /** Cor representativa de uma cena. */
    fun sceneSwatch(scene: SavedScene): Pair<IntArray, ColorSwatch> {
        // sceneRgb works from the stored levels, not from live, so the swatch matches the saved
        // scene even when the rig shows something else.
        val rgb = ShowEngine.sceneRgb(scene, show.value.fixtures, show.value.types.associateBy { it.id })
        return rgb to ShowEngine.nearestColor(rgb)
    }

    /** Cores distintas que a cena acende, para o swatch listrar. */
    fun sceneColors(scene: SavedScene): List<IntArray> {
        val types = show.value.types.associateBy { it.id }
        val cores = LinkedHashSet<Int>()
        val resultado = mutableListOf<IntArray>()
        // Fixtures no longer patched, types without colour channels and black results are skipped.
        // Colours are de-duplicated by packing R, G and B into one 24-bit key, so (255, 128, 0)
        // becomes 0xFF8000; first-seen order is kept.
        for ((id, niveis) in scene.levels) {
            val fixture = show.value.fixtures.firstOrNull { it.id == id } ?: continue
            val type = types[fixture.typeId] ?: continue
            if (type.channels.none {
                    it.role == ChannelRole.RED || it.role == ChannelRole.GREEN ||
                    it.role == ChannelRole.BLUE || it.role == ChannelRole.WHITE ||
                    it.role == ChannelRole.AMBER
                }
            ) continue
            val rgb = ShowEngine.levelsRgb(type, niveis.toIntArray())
            if (rgb[0] == 0 && rgb[1] == 0 && rgb[2] == 0) continue
            val chave = (rgb[0] shl 16) or (rgb[1] shl 8) or rgb[2]
            if (cores.add(chave)) resultado.add(rgb)
        }
        return resultado
    }

    /** "Gerada N": próximo nome livre para uma cena gerada. */
    fun nextGeneratedName(): String {
        val usados = show.value.scenes.map { it.name }
        var n = 1
        // Counts up from 1 to the first free number. Example: with Gerada 1 and Gerada 3 taken, it
        // returns Gerada 2.
        while ("Gerada $n" in usados) n++
        return "Gerada $n"
    }

    /**
     * Salva o palco atual como cena. Escopo: os aparelhos selecionados; sem
     * seleção, todos os aparelhos.
     */
    fun saveScene(
        name: String,
        column: Int,
        seconds: Int,
        pause: Int,
        generated: Boolean = false,
    ): Boolean {
        // A generated scene takes SceneLook levels for the column; otherwise live levels are
        // captured, for the selection or for every fixture. Either path returns null with a status
        // already set.
        val clean = name.trim()
        if (clean.isEmpty()) {
            status.value = I18n.t("Informe o nome da cena.")
            return false
        }
        // Cena "Gerada": níveis gerados, sem efeitos.
        val levels = if (generated) {
            generatedLevels(column)
        } else {
            // Escopo: seleção; sem seleção, sem filtro.
            captureLevels(selected.value.takeIf { it.isNotEmpty() }) ?: return false
        } ?: return false
        val capturedIds = levels.keys
        // New scenes go to the end of their column.
        val order = nextSceneOrder(column)
        // Effects and their scope are stored only for runs that touch captured fixtures, so
        // applyScene can restart them on the same fixtures. Timing values are clamped to 0 to 999.
        val saved = SavedScene(
            id = newId(),
            name = clean,
            levels = levels,
            column = column,
            order = order,
            seconds = seconds.coerceIn(0, 999),
            pause = pause.coerceIn(0, 999),
            effects = if (generated) emptyList() else sceneEffectsFor(capturedIds),
            effectFixtures = if (generated) emptyList()
            else effectFixtureIds.value.filter { it in capturedIds },
        )
        update(show.value.copy(scenes = show.value.scenes + saved))
        activeScene.value = saved.id
        // Generated levels are not live yet, so they are overlaid and pushed at once; captured
        // levels already are.
        if (generated) overlayGenerated(levels)
        status.value = I18n.t("Cena %s salva.", clean)
        return true
    }

    /** Regrava a cena com os níveis capturados (ou gerados) por cima dos que ela já tinha. */
    fun replaceScene(sceneId: String, generated: Boolean): Boolean {
        val currentShow = show.value
        val scene = currentShow.scenes.firstOrNull { it.id == sceneId } ?: return false
        val selection = selected.value
        val incoming = (if (generated) generatedLevels(scene.column) else captureLevels(selection)) ?: return false
        // Incoming levels replace the stored ones per fixture; fixtures outside the capture keep
        // what the scene already held.
        val nextLevels = LinkedHashMap(scene.levels).also { levels -> incoming.forEach { (id, values) -> levels[id] = values } }
        // Effect fixtures the scene already had, outside the selection, that are still in the scene.
        val keptEffectFixtures = if (generated) emptyList() else scene.effectFixtures.filter { it !in selection && nextLevels.containsKey(it) }
        val selectedEffectFixtures = if (generated) emptyList() else effectFixtureIds.value.filter(selection::contains)
        val nextEffectFixtures = (keptEffectFixtures + selectedEffectFixtures).distinct()
        // The scene's earlier effects survive only if one of its effect fixtures is kept outside
        // the selection; effects of the selection are added, and duplicates dropped.
        val nextEffects = if (generated) emptyList() else (if (keptEffectFixtures.isNotEmpty()) scene.effects else emptyList()).plus(sceneEffectsFor(selection)).distinct()
        val scenes = currentShow.scenes.map { saved ->
            if (saved.id != sceneId) saved else saved.copy(levels = nextLevels, effects = nextEffects, effectFixtures = nextEffectFixtures)
        }
        update(currentShow.copy(scenes = scenes))
        activeScene.value = sceneId
        if (generated) {
            overlayGenerated(incoming)
        }
        status.value = if (generated) I18n.t("Cena %s gerada.", scene.name)
        else I18n.t("Cena %s atualizada nos aparelhos selecionados.", scene.name)
        return true
    }

    /**
     * Builds on the highest-order scene of the same column, or on an empty map when the column has
     * none, through SceneLook.apart and then listed.
     */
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
        // Fixtures missing from the patch are skipped. revision rises even when nothing changed,
        // and an empty set makes push send nothing.
        val changed = mutableSetOf<Int>()
        levels.forEach { (id, values) ->
            show.value.fixtures.firstOrNull { it.id == id }?.let { fixture ->
                if (ShowEngine.overlay(live, fixture, values.toIntArray(), typeOf(fixture))) changed += fixture.output
            }
        }
        revision.intValue += 1
        push(changed)
    }

    /**
     * Reads each fixture's live block, then corrects what the loop is animating so the scene
     * stores a resting look: motion and rhythm runs store each fixture's home pan and tilt, and
     * colour effects store the active swatch's components. Fixtures of unknown type are skipped.
     */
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
        // putIfAbsent keeps the first listed run for a fixture, so when two runs drive it, the
        // earlier run's home is saved.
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
            // The swatch is found by the active palette name. When that name is null or not a
            // catalogue colour, fixtures under a colour effect keep their live values.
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
        // Only timing changes; the levels and effects of the scene are left alone.
        val cleanSeconds = seconds.coerceIn(0, 999)
        val cleanPause = pause.coerceIn(0, 999)
        val currentShow = show.value
        val current = currentShow.scenes.firstOrNull { it.id == sceneId } ?: return
        // An unchanged timing returns before update, so nothing is saved.
        if (current.seconds == cleanSeconds && current.pause == cleanPause) return
        val scenes = currentShow.scenes.map { saved ->
            if (saved.id == sceneId) saved.copy(seconds = cleanSeconds, pause = cleanPause) else saved
        }
        update(currentShow.copy(scenes = scenes))
    }

    /**
     * Manual stepping stops auto-run first. When sceneId is not in the column, forward goes to the
     * first scene and back to the last. At either end it stays put and returns the same id, so the
     * caller keeps its highlight.
     */
    fun stepScene(column: Int, sceneId: String?, forward: Boolean): String? {
        stopSceneAuto()
        val scenes = scenesIn(column)
        if (scenes.isEmpty()) {
            status.value = I18n.t("Esse programa não tem cenas.")
            return null
        }
        val index = scenes.indexOfFirst { it.id == sceneId }
        val wanted = if (index < 0) { if (forward) scenes.first() else scenes.last() }
            else if (forward) scenes.getOrNull(index + 1) else scenes.getOrNull(index - 1)
        if (wanted == null) {
            status.value = I18n.t(if (forward) "Última cena do programa." else "Primeira cena do programa.")
            return sceneId
        }
        applyScene(wanted.id)
        return wanted.id
    }

    /**
     * Any earlier auto-run is stopped first, so only one runs at a time.
     */
    fun startSceneAuto(column: Int, fromSceneId: String?) {
        stopSceneAuto()
        val scenes = scenesIn(column)
        if (scenes.isEmpty()) {
            status.value = I18n.t("Esse programa não tem cenas.")
            return
        }
        autoScenes.value = true
        runningProgram.value = column
        // Auto-run starts with the scene after [fromSceneId], or the first one, and wraps after the
        // last. The job is stored before it starts, so runSceneAuto's cleanup sees it as its own.
        val start = scenes.getOrNull(scenes.indexOfFirst { it.id == fromSceneId } + 1) ?: scenes.first()
        val job = scope.launch(start = CoroutineStart.LAZY) { runSceneAuto(start.id, this@ShowViewModel, column) }
        autoJob = job
        job.start()
    }

    /** Escolhe o programa (coluna) do quadro de cenas. */
    fun selectProgram(column: Int) {
        selectedProgram.intValue = column
    }

    /**
     * All shared fields are cleared before the job is cancelled, so nothing reads a half-stopped
     * state from them.
     */
    fun stopSceneAuto() {
        val job = autoJob
        autoJob = null
        scenePlayback.value = null
        autoScenes.value = false
        runningProgram.value = null
        job?.cancel()
    }

    /**
     * Blackout is applied only when frames are built, in outputFrame and houseFrame, so setting
     * the flag and repushing is enough; live keeps its levels for when it is released.
     */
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

    /**
     * Master scales only DIMMER channels at frame build time; live is not touched.
     */
    fun setMaster(level: Int) {
        master.intValue = level.coerceIn(0, 255)
        revision.intValue++
        repush()
    }

    /**
     * No revision bump: fixtureSwatch and structureSwatch do not read smoke.
     */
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
        if (!hasStrobeFixture) {
            strobeJob?.cancel(); strobeJob = null
            revision.intValue++
        } else if (strobeJob?.isActive != true) {
            // This loop only bumps revision every 33 ms so the map evaluates the strobe gate in
            // shownIntensity again; it sends no DMX, because the strobe value itself goes out
            // through repush.
            strobeJob = scope.launch { while (isActive) { revision.intValue++; delay(33) } }
        } else {
            revision.intValue++
        }
        repush()
    }

    /**
     * Piecewise mapping of 0 to 255: 0 gives 0.2, 128 gives 1.0 and 255 gives 4.0. Example: 64
     * gives 0.2 + 0.5 × 0.8 = 0.6, and 192 gives 1 + (64/127) × 3 ≈ 2.51.
     */
    fun setEffectSpeed(level: Int) {
        val value = level.coerceIn(0, 255)
        effectSpeed.value = if (value <= 128) {
            0.2f + (value / 128f) * 0.8f
        } else {
            1f + ((value - 128) / 127f) * 3f
        }
    }

    /**
     * The sensitivity goes to the audio source at once, and startEffectOn passes it again when a
     * rhythm run starts.
     */
    fun setRhythmSensitivity(level: Int) {
        rhythmSensitivity.intValue = level.coerceIn(0, 255)
        audio.setSensitivity(rhythmSensitivity.intValue)
    }

    /**
     * Scenes of one program column in play order. Internal so the auto-run code in this module can
     * use it.
     */
    internal fun scenesIn(column: Int) = show.value.scenes
        .filter { it.column == column }
        .sortedBy { it.order }

    /**
     * Overwrites this column's entry in the name map; other columns keep theirs.
     */
    fun renameColumn(column: Int, name: String): Boolean {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) {
            status.value = I18n.t("Informe o nome do programa.")
            return false
        }
        update(show.value.copy(columnNames = show.value.columnNames + (column to cleanName)))
        status.value = I18n.t("Programa %s.", cleanName)
        return true
    }

    /**
     * Renumbers order from 0 in the target column with the scene inserted at index, clamped. A
     * move across columns also renumbers the source column without it. Example: moving B from
     * column 0 [A, B, C] to index 0 of column 1 [D] gives A = 0, C = 1 in column 0 and B = 0, D =
     * 1 in column 1.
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
        val scenes = current.scenes.map { scene -> updatedScenes[scene.id] ?: scene }
        update(current.copy(scenes = scenes))
    }

    /**
     * Returns the scenes of one column without the moving scene, adding it back only when this
     * column is the target; each returned scene has its column and order rewritten.
     */
    private fun moveSceneOrdered(
        current: ShowFile,
        targetColumn: Int,
        targetIndex: Int,
        moving: SavedScene,
        sceneId: String,
        column: Int
    ): List<SavedScene> {
        val scenes = current.scenes
            .filter { it.column == column && it.id != sceneId }
            .sortedBy { it.order }
            .toMutableList()
        if (column == targetColumn) {
            scenes.add(targetIndex.coerceIn(0, scenes.size), moving)
        }
        return scenes.mapIndexed { index, scene ->
            scene.copy(column = column, order = index)
        }
    }

    /**
     * A blank name is refused with no status. An unchanged name returns true without saving.
     */
    fun renameScene(sceneId: String, name: String): Boolean {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return false
        val current = show.value
        val scene = current.scenes.firstOrNull { it.id == sceneId } ?: return false
        if (scene.name == cleanName) return true
        val scenes = current.scenes.map { item ->
            if (item.id == sceneId) item.copy(name = cleanName) else item
        }
        update(current.copy(scenes = scenes))
        return true
    }

    /**
     * Only the id is stored; the scene is read when it is pasted, so edits made in between are
     * pasted too.
     */
    fun copyScene(sceneId: String) {
        val scene = show.value.scenes.firstOrNull { it.id == sceneId } ?: return
        copiedSceneId.value = scene.id
        status.value = I18n.t("Cena %s copiada.", scene.name)
    }

    /**
     * Copies levels, effects, timing and name of the current version of the copied scene, under a
     * new id at the end of the target column. Fails if that scene has been deleted since.
     */
    fun pasteScene(column: Int): Boolean {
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

    /**
     * Also removes the triggers and cue entries that point to the scene. cueIndex goes back to -1
     * only when the deleted scene was the current cue, judged on the list before removal.
     */
    fun deleteScene(sceneId: String) {
        val current = show.value
        val scenes = current.scenes.filterNot { it.id == sceneId }
        val triggers = current.triggers.filterNot { it.sceneId == sceneId }
        val cueIds = current.cueIds.filterNot { it == sceneId }
        update(current.copy(scenes = scenes, triggers = triggers, cueIds = cueIds))
        if (sceneId == current.cueIds.getOrNull(cueIndex.intValue)) cueIndex.intValue = -1
        if (copiedSceneId.value == sceneId) copiedSceneId.value = null
    }

    /** Próximo `order` de cena dentro da coluna — 0 quando a coluna está vazia. */
    private fun nextSceneOrder(column: Int): Int =
        show.value.scenes.filter { it.column == column }.maxOfOrNull { it.order }?.plus(1) ?: 0

    /**
     * Arms the scene's fixtures for the house frame and stops every effect before overlaying the
     * stored levels, so the loop can't paint over them. Fixtures no longer patched are skipped.
     */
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
        revision.intValue++
        val sent = push(connectedOutputs)

        // Todo efeito salvo volta, no alvo salvo; sem alvo salvo, vale a cena inteira.
        val target = scene.effectFixtures.filter(scene.levels::containsKey).ifEmpty {
            scene.levels.keys.toList()
        }.toSet()
        // startEffectOn returns false for an effect that none of the targets takes; such effects
        // stay off without any message.
        val started = scene.effects.filter { startEffectOn(it, target) }
        if (started.isNotEmpty()) {
            val names = started.joinToString(", ") { fx -> ShowCatalog.effectLabel(fx) }
            status.value = if (connected.value) {
                I18n.t("Cena %s. %s.", scene.name, names)
            } else {
                I18n.t("Cena %s. %s só na tela. Conecte na PRO X4 para enviar.", scene.name, names)
            }
            return
        }
        status.value = when {
            sent -> I18n.t("Cena %s.", scene.name)
            else -> I18n.t("Cena %s montada. Conecte na PRO X4 para enviar.", scene.name)
        }
    }

    /**
     * A blank name becomes Programa followed by one more than the current trigger count.
     */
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

    /**
     * The same scene may appear several times in the cue list; unknown ids are ignored.
     */
    fun addCue(sceneId: String) {
        if (show.value.scenes.none { it.id == sceneId }) return
        update(show.value.copy(cueIds = show.value.cueIds + sceneId))
    }

    /**
     * cueIndex is clamped to the new last index, which is -1 once the list is empty.
     */
    fun removeCue(index: Int) {
        val ids = show.value.cueIds.toMutableList()
        if (index !in ids.indices) return
        ids.removeAt(index)
        if (cueIndex.intValue >= ids.size) cueIndex.intValue = ids.lastIndex
        update(show.value.copy(cueIds = ids))
    }

    /**
     * Moves an entry by delta places; a source or target outside the list does nothing.
     */
    fun moveCue(index: Int, delta: Int) {
        val ids = show.value.cueIds.toMutableList()
        val target = index + delta
        if (index !in ids.indices || target !in ids.indices) return
        val item = ids.removeAt(index)
        ids.add(target, item)
        update(show.value.copy(cueIds = ids))
    }

    fun restartCue() {
        cueIndex.intValue = -1
        status.value = I18n.t("Executor voltou para antes da primeira cena.")
    }

    /**
     * Advances one cue and applies it. At the end of the list it stays put and asks for a restart
     * instead of wrapping around.
     */
    fun go() {
        val ids = show.value.cueIds
        if (ids.isEmpty()) {
            status.value = I18n.t("Coloque cenas salvas na lista do executor.")
            return
        }
        if (cueIndex.intValue + 1 >= ids.size) {
            status.value = I18n.t("Última cena da lista. Use voltar ao início para recomeçar.")
            return
        }
        cueIndex.intValue += 1
        applyScene(ids[cueIndex.intValue])
    }

    /**
     * The setup is stored first because startEffectOn refuses GRADIENTE while gradient is null.
     * Through startEffect's toggle, the same call stops the gradient when the selection already
     * runs it.
     */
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
        // Only selected fixtures with a dimmer or colour channel count, and only names that
        // contain all of them are returned.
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
        // Example: selection {a, b} with slots Red = {a, b, c} and Blue = {a} returns {Red}. An
        // empty selection, or no selected fixture passing able, returns nothing.
        val ids = selected.value
        if (ids.isEmpty()) return emptySet()
        val chosen = show.value.fixtures.filter { it.id in ids && able(typeOf(it) ?: return@filter false) }
        if (chosen.isEmpty()) return emptySet()
        return slots.mapNotNull { (name, members) ->
            name.takeIf { chosen.all { it.id in members } }
        }.toSet()
    }

    /** Efeitos idênticos na seleção inteira — nunca a união. */
    fun effectsOnSelection(): Set<EffectKind> {
        // Leituras feitas aqui para que o recálculo observe seleção, efeitos e revisão.
        selected.value
        runningEffects.value
        effectFixtureIds.value
        revision.intValue
        // For each run, only the selected fixtures whose type takes that effect are judged; the
        // kind is returned when every one of them is in the run.
        val ids = selected.value
        if (ids.isEmpty()) return emptySet()
        return effectRuns.mapNotNull { run ->
            val members = show.value.fixtures.filter {
                it.id in ids && ShowEngine.takesEffect(typeOf(it) ?: return@filter false, run.kind)
            }
            run.kind.takeIf { members.isNotEmpty() && members.all { it.id in run.ids } }
        }.toSet()
    }

    /**
     * Runs [kind] on the effect targets, or stops it when the selection already
     * runs it. Another effect on the same layer gives up the affected fixtures.
     */
    fun startEffect(kind: EffectKind) {
        // With nothing selected, targets are the whole patch.
        val targets = effectTargets()
        if (targets.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos para rodar o efeito.")
            return
        }
        // Toggle off: pressing an effect that is already on the selection
        // stops it on every member that takes it.
        val takers = targets.filter { fixture -> typeOf(fixture)?.let { type ->
            ShowEngine.takesEffect(type, kind)
        } == true }
        // The toggle needs an explicit selection; with nothing selected, pressing an effect always
        // starts it, or extends it, on every fixture.
        if (selected.value.isNotEmpty() && takers.isNotEmpty() && kind in effectsOnSelection()) {
            stopKindOn(kind, takers.map { it.id }.toSet())
            return
        }
        val before = status.value
        if (!startEffectOn(kind, targets.map { it.id }.toSet())) {
            // Rhythm sets its own status when the microphone fails; keep it.
            // Otherwise say why nothing started, per effect family.
            if (kind == EffectKind.RITMO && status.value != before) return
            status.value = when (kind) {
                EffectKind.PAN ->
                    I18n.t("Nenhum aparelho tem canal Pan. No tipo, acrescente Pan na ordem do manual.")
                EffectKind.TILT ->
                    I18n.t("Nenhum aparelho tem canal Tilt. No tipo, acrescente Tilt na ordem do manual.")
                EffectKind.CIRCULO, EffectKind.ONDA, EffectKind.OITO,
                EffectKind.CRUZADO, EffectKind.LEQUE, EffectKind.SEGUIDOR ->
                    I18n.t("Nenhum aparelho tem canal Pan ou Tilt. No tipo, acrescente Pan e Tilt na ordem do manual.")
                EffectKind.GOBOS_ALEATORIOS -> I18n.t("Nenhum aparelho tem canal Gobo. No tipo, acrescente o canal Gobo na ordem do manual.")
                EffectKind.PRISMAS_ALEATORIOS -> I18n.t("Nenhum aparelho tem canal Prisma. No tipo, acrescente o canal Prisma na ordem do manual.")
                EffectKind.CORES_ALEATORIAS, EffectKind.GRADIENTE, EffectKind.ARCO_IRIS ->
                    I18n.t("Nenhum aparelho tem canal de cor.")
                EffectKind.DIMMER_SEQUENCIA, EffectKind.DIMMER_ALEATORIO, EffectKind.DIMMER_PAR_IMPAR ->
                    I18n.t("Nenhum aparelho tem canal de intensidade.")
                EffectKind.STROBO, EffectKind.STROBO_ALEATORIO ->
                    I18n.t("Nenhum aparelho tem canal de strobo ou intensidade.")
                EffectKind.STROBO_CORES -> I18n.t("Nenhum aparelho tem canal Strobo cores. No tipo Atomic, use Strobo LED e Strobo cores.")
                EffectKind.RITMO -> I18n.t("Nenhum aparelho tem canal de intensidade, cor, strobo, prisma, pan ou tilt.")
                else -> I18n.t("Inclua aparelhos para rodar o efeito.")
            }
            return
        }
        // Colour and gobo effects take their targets out of the named slots, because the effect
        // now owns those channels.
        if (ShowEngine.layerOf(kind) == EffectLayer.COLOR) {
            // Starting an automatic colour effect takes the targets out of the
            // named colour slots.
            stripNamedSlot(colorSlots, targets.map { it.id }.toSet())
            activeColor.value = colorSlots.value.keys.firstOrNull()
        }
        if (ShowEngine.layerOf(kind) == EffectLayer.GOBO) {
            stripNamedSlot(goboSlots, targets.map { it.id }.toSet())
            activeGobo.value = goboSlots.value.keys.firstOrNull()
        }
        // The count comes from the run after the merge, so it includes fixtures the run already
        // had.
        val count = effectRuns.firstOrNull { it.kind == kind }?.ids?.size ?: 0
        val label = ShowCatalog.effectLabel(kind)
        status.value = if (connected.value) I18n.t("%s em %s aparelhos.", label, count)
            else I18n.t("%s só na tela. Conecte na PRO X4 para enviar.", label)
    }

    /**
     * Runs [kind] on the fixtures among [ids] that take it. Returns false if none
     * does, or if the effect can't start.
     */
    private fun startEffectOn(kind: EffectKind, ids: Set<String>): Boolean {
        // Only fixtures that are among ids and whose type takes the effect are kept; this is also
        // how applyScene and refreshExecLive quietly skip effects a fixture can't show.
        val matters = show.value.fixtures.filter { fixture ->
            fixture.id in ids && typeOf(fixture)?.let { ShowEngine.takesEffect(it, kind) } == true
        }
        if (matters.isEmpty()) return false
        // Gradient can only run once a gradient is set up.
        if (kind == EffectKind.GRADIENTE && gradient.value == null) return false

        val targetIds = matters.map { it.id }.toSet()
        val layer = ShowEngine.layerOf(kind)
        // The microphone opens only for the first rhythm run. A failure sets the status and
        // returns before any run changes.
        if (kind == EffectKind.RITMO && effectRuns.none { it.kind == EffectKind.RITMO }) {
            audio.setSensitivity(rhythmSensitivity.intValue)
            if (!audio.start()) {
                status.value = I18n.t("Não foi possível abrir o microfone.")
                return false
            }
        }
        lastEffect = kind

        // One layer drives a fixture: strip the affected ids out of every other
        // effect on the same layer instead of dropping the whole brain.
        val updated = effectRuns.mapNotNull { run ->
            if (ShowEngine.layerOf(run.kind) != layer || run.kind == kind) return@mapNotNull run
            val remaining = run.ids - targetIds
            if (remaining.isEmpty()) null else run.copy(ids = remaining)
        }.toMutableList()
        // Each target's current live aim becomes its origin, read whatever the effect kind.
        val ownOrigins = captureOrigins(matters)
        // Snapshot each fixture's current look only for effects that need it.
        val snapshot = if (kind in LOOK_EFFECTS) captureLooks(matters) else emptyMap()
        val existing = updated.indexOfFirst { it.kind == kind }
        if (existing >= 0) {
            // Already running: add the fixtures, keeping origins and looks
            // captured earlier.
            val current = updated[existing]
            updated[existing] = current.copy(
                ids = current.ids + targetIds,
                origins = current.origins + ownOrigins.filterKeys { it !in current.origins },
                looks = current.looks + snapshot.filterKeys { it !in current.looks }
            )
        } else {
            // A new run's run-wide home is the first target's origin, else the first pan and tilt
            // found on the targets, else 127 and 152.
            val home = ownOrigins.values.firstOrNull() ?: panTiltOf(matters)
            updated += EffectRun(kind, targetIds, home?.first ?: 127, home?.second ?: 152, ownOrigins, snapshot)
        }
        // A new follow starts its spot at the centre of the floor.
        if (kind == EffectKind.SEGUIDOR && followSpot.value == null) {
            followShift = 0.0
            followHold = null
            val current = show.value
            followSpot.value = (current.floorMinX + current.floorMaxX) / 2f to
                (current.floorMinY + current.floorMaxY) / 2f
        }

        publishRuns(updated)
        restartEffectLoop()
        return true
    }

    /**
     * Applies a new effect-run list to every derived field at once: the active
     * list, the running-effect sets, the fixtures under effects, and the motion
     * origin.
     */
    private fun publishRuns(next: List<EffectRun>) {
        // runningEffect and effectFixtureIds are derived here every time, so they never disagree
        // with effectRuns.
        effectRuns = next
        val running = next.map { it.kind }.toSet()
        runningEffects.value = running
        runningEffect.value = lastEffect?.takeIf { it in running } ?: next.lastOrNull()?.kind
        effectFixtureIds.value = next.flatMap { it.ids }.toSet()
        // The shown motion origin follows the run driving the current targets, or else the first
        // motion run.
        val motion = motionRunForTargets() ?: next.firstOrNull { ShowEngine.isMotion(it.kind) }
        motion?.let { motionOriginPan = it.originPan; motionOriginTilt = it.originTilt }
    }

    /** Stops every effect on the given layers. */
    private fun dropLayers(layers: Set<EffectLayer>) {
        if (layers.isEmpty()) return
        val updated = effectRuns.filter { run -> ShowEngine.layerOf(run.kind) !in layers }
        // An unchanged size means nothing was removed; returning skips a needless restart of the
        // loop.
        if (updated.size == effectRuns.size) return
        commitRuns(updated)
    }

    /** Drops the given fixture ids from effects of the given layers; a brain left
     *  with no fixtures is stopped. */
    private fun dropIdsFromLayers(ids: Set<String>, layers: Set<EffectLayer>) {
        if (ids.isEmpty() || layers.isEmpty()) return
        var changed = false
        val updated = effectRuns.mapNotNull { run ->
            if (ShowEngine.layerOf(run.kind) !in layers) return@mapNotNull run
            val remaining = run.ids - ids
            if (remaining.size == run.ids.size) return@mapNotNull run
            changed = true
            if (remaining.isEmpty()) null else run.copy(ids = remaining)
        }
        // commitRuns restarts the effect loop, so it is called only when some run actually lost
        // fixtures.
        if (!changed) return
        commitRuns(updated)
    }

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
        // With no runs left the loop is cancelled; otherwise it restarts from phase 0 with the new
        // list.
        when {
            next.isEmpty() -> { effectJob?.cancel(); effectJob = null }
            else -> restartEffectLoop()
        }
        revision.intValue++
    }

    /** Aparelhos de um grupo de cor. */
    fun fixturesInColor(name: String): List<Fixture> {
        // Read so that callers recompose when the slot contents change with a revision bump.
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
        revision.intValue
        val ids = effectRuns.firstOrNull { it.kind == kind }?.ids.orEmpty()
        return show.value.fixtures.filter { it.id in ids }
    }

    /** Tira o aparelho da COR: apaga as cores (RGB/branco/âmbar) e sai do
     *  grupo. */
    fun removeFromColor(name: String, fixtureId: String) {
        // Colour channels are cleared in live and pushed only when the type has any. The fixture
        // leaves every palette, not only name, because stripNamedSlot scans all of them.
        val fixture = show.value.fixtures.firstOrNull { it.id == fixtureId } ?: return
        val type = typeOf(fixture) ?: return
        val colorRoles = setOf(
            ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE,
            ChannelRole.WHITE, ChannelRole.AMBER,
        )
        val levels = ShowEngine.read(live, fixture, type.channels.size)
        if (ShowEngine.clearChannels(type, levels, colorRoles) &&
            ShowEngine.overlay(live, fixture, levels, type)) {
            push(setOf(fixture.output))
        }
        stripNamedSlot(colorSlots, setOf(fixtureId))
        if (colorSlots.value[name].isNullOrEmpty() && activeColor.value == name) {
            activeColor.value = colorSlots.value.keys.firstOrNull()
        }
        revision.intValue++
        status.value = I18n.t("Aparelho removido da cor.")
    }

    /** Tira o aparelho do GOBO: pinta o gobo 0 e sai do grupo. */
    fun removeFromGobo(name: String, fixtureId: String) {
        // Paints gobo 0 and pushes when the type has a gobo channel; the fixture then leaves every
        // gobo slot.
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
        // The fixture's saved origin is dropped along with it. The list comparison is by value, so
        // a kind that is not running, or a fixture that is not in it, returns without a change.
        val remaining = effectRuns.mapNotNull { run ->
            if (run.kind != kind) run
            else {
                val ids = run.ids - fixtureId
                if (ids.isEmpty()) null
                else run.copy(ids = ids, origins = run.origins - fixtureId)
            }
        }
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
        // Example: {Red: {a, b}, Blue: {c}} with Blue and {a, c} first becomes {Red: {b}} after
        // removal and the empty filter, then {Red: {b}, Blue: {a, c}}.
        val slots = state.value
            .mapValues { (_, v) -> v - ids }
            .filterValues { it.isNotEmpty() }
            .toMutableMap()
        slots[name] = (slots[name] ?: emptySet()) + ids
        state.value = slots
    }

    /**
     * Removes the ids from every name and drops names left empty; nothing is written when ids is
     * empty.
     */
    private fun stripNamedSlot(
        state: MutableState<Map<String, Set<String>>>,
        ids: Set<String>,
    ) {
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
        // effectRuns is replaced without publishRuns; only origins change, so the derived state
        // fields keep their values.
        val targetIds = effectTargets().map { it.id }.toSet()
        effectRuns = effectRuns.map { run ->
            if ((ShowEngine.isMotion(run.kind) || run.kind == EffectKind.RITMO) &&
                run.ids.any { it in targetIds }) {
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

    /** The effect layers that can drive a channel of the given role. */
    private fun layersForRole(role: ChannelRole): Set<EffectLayer> = when (role) {
        // Roles outside these groups return an empty set, so setChannelLevel releases no effect
        // for them.
        ChannelRole.PAN, ChannelRole.TILT -> setOf(EffectLayer.MOTION)
        ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE,
        ChannelRole.WHITE, ChannelRole.AMBER -> setOf(EffectLayer.COLOR, EffectLayer.RITMO)
        ChannelRole.DIMMER -> setOf(EffectLayer.DIMMER, EffectLayer.RITMO)
        ChannelRole.STROBE, ChannelRole.STROBE_COR, ChannelRole.VELOCIDADE,
        ChannelRole.EFEITO -> setOf(EffectLayer.STROBE, EffectLayer.RITMO)
        ChannelRole.GOBO -> setOf(EffectLayer.GOBO)
        ChannelRole.PRISM, ChannelRole.PRISM_ROT -> setOf(EffectLayer.PRISM, EffectLayer.RITMO)
        else -> emptySet()   // other roles are not animated
    }

    /**
     * Example: positions (0.5, 0.1), (0.2, 0.9), (0.2, 0.3) sort to (0.2, 0.3), (0.2, 0.9), (0.5,
     * 0.1): by x first, with y breaking ties.
     */
    private fun fixturesFor(run: EffectRun) =
        show.value.fixtures.filter { it.id in run.ids }
            // Motion, gradient and rhythm effects are fed spatially, so their
            // fixtures are ordered by position.
            .let { if (ShowEngine.isMotion(run.kind) || run.kind == EffectKind.GRADIENTE || run.kind == EffectKind.RITMO) it.sortedWith(compareBy({ f -> f.x }, { f -> f.y })) else it }

    /** Paints every armed effect run onto the `live` frame, layer by layer,
     *  then the locate overlay. Returns the DMX outputs touched this frame. */
    internal fun paintLayers(phase: Double): Set<Int> {
        val impacted = effectRuns.flatMap { it.ids }
        // Every fixture under an effect is armed on each frame, so its levels reach routed house
        // fixtures.
        arm(impacted)
        motionPhase = phase
        // Which layers drive each fixture; each render is told the other
        // layers holding it.
        val runs = effectRuns
        val owned = HashMap<String, MutableSet<EffectLayer>>()
        for (r in runs) {
            val layer = ShowEngine.layerOf(r.kind)
            for (id in r.ids) owned.getOrPut(id) { mutableSetOf() }.add(layer)
        }

        val td = show.value
        // Audio is sampled once per frame and only when a rhythm run exists. Rhythm looks are
        // built only while that sample counts as audible; otherwise rhythm fixtures get no look.
        val rhythmNow = if (runs.any { it.kind == EffectKind.RITMO }) audio.snapshot() else null
        val rhythmLooks: Map<String, IntArray> = if (rhythmNow != null && ShowEngine.rhythmAudible(rhythmNow)) {
            val ritmoIds = runs.filter { it.kind == EffectKind.RITMO }.flatMap { it.ids }.toSet()
            val fixs = td.fixtures.filter { it.id in ritmoIds }
            val homes = HashMap<String, Pair<Int, Int>>()
            runs.filter { it.kind == EffectKind.RITMO }.forEach { r ->
                fixs.forEach { f -> if (f.id in r.ids) homes.putIfAbsent(f.id, r.home(f.id)) }
            }
            SceneLook.pack(fixs, { typeOf(it) }, SceneLook.seedOf(rhythmNow),
                SceneLook.keyOf(rhythmNow), homes, true)
        } else emptyMap()
        val rhythmPt = rhythmNow?.let {
            ShowEngine.rhythmShowTarget(it, td.floorMinX, td.floorMinY,
                td.floorMaxX, td.floorMaxY)
        }
        val followerOn = runs.any { it.kind == EffectKind.SEGUIDOR }
        // Follow target priority: the dragged hold, then the current spot, then the centre of the
        // floor. The chosen point is written back to followSpot on every frame.
        val followerFrom = if (followerOn)
            followHold ?: followSpot.value
                ?: ((td.floorMinX + td.floorMaxX) / 2f to (td.floorMinY + td.floorMaxY) / 2f)
        else null
        if (followerOn) followSpot.value = followerFrom!!

        val written = LinkedHashSet<Int>()
        // Fixed layer order: ritmo > cor > gobo > intensidade > estrobo > movimento.
        for (layer in listOf(EffectLayer.RITMO, EffectLayer.COLOR, EffectLayer.GOBO, EffectLayer.DIMMER, EffectLayer.STROBE, EffectLayer.MOTION)) {
            for (r in runs.filter { ShowEngine.layerOf(it.kind) == layer }) {
                val fx = fixturesFor(r)
                // Bounds of the run's fixtures.
                val minX = fx.minOfOrNull { it.x } ?: 0f
                val maxX = fx.maxOfOrNull { it.x } ?: 0f
                val minY = fx.minOfOrNull { it.y } ?: 0f
                val maxY = fx.maxOfOrNull { it.y } ?: 0f
                // i indexes the run after fixturesFor sorted it, so spatial effects see the
                // fixtures in position order.
                fx.forEachIndexed { i, f ->
                    val ft = typeOf(f) ?: return@forEachIndexed
                    val mine = owned[f.id] ?: emptySet()
                    val others = mine - layer
                    // Rhythm runs are scoped by fixture type: index, total and
                    // bounds come from the fixtures of the same type; other
                    // effects use the whole run.
                    val band = if (r.kind == EffectKind.RITMO)
                        fx.filter { it.typeId == f.typeId } else fx
                    val bi = if (r.kind == EffectKind.RITMO)
                        band.indexOfFirst { it.id == f.id }.coerceAtLeast(0) else i
                    val bn = if (r.kind == EffectKind.RITMO) band.size.coerceAtLeast(1) else fx.size
                    // Located fixtures are left to the locate overlay.
                    if (f.id in located.value) return@forEachIndexed
                    val rowX = if (r.kind == EffectKind.RITMO) {
                        (band.minOfOrNull { it.x } ?: minX) to (band.maxOfOrNull { it.x } ?: maxX)
                    } else minX to maxX
                    val rowY = if (r.kind == EffectKind.RITMO) {
                        (band.minOfOrNull { it.y } ?: minY) to (band.maxOfOrNull { it.y } ?: maxY)
                    } else minY to maxY
                    // The (x,y) target: rhythm → the pulse point; otherwise
                    // the follower spot.
                    val rt = if (r.kind == EffectKind.RITMO) rhythmPt?.first ?: .5f
                             else followerFrom?.first ?: .5f
                    val rtY = if (r.kind == EffectKind.RITMO) rhythmPt?.second ?: .5f
                              else followerFrom?.second ?: .5f
                    if (ShowEngine.renderEffect(
                            live, f, ft, r.kind, phase, bi, bn,
                            r.home(f.id).first, r.home(f.id).second,
                            rowX.first, rowX.second, rowY.first, rowY.second,
                            rt, rtY,
                            if (r.kind == EffectKind.RITMO) rhythmNow else null,
                            if (r.kind == EffectKind.GRADIENTE) gradient.value else null,
                            others, if (r.kind == EffectKind.RITMO) rhythmLooks[f.id] else r.looks[f.id]
                        )
                    ) written.add(f.output)
                }
            }
        }
        // Locate is painted after all layers, so a located fixture shows locate levels even while
        // its effects keep running.
        paintLocated(written)
        return written
    }

    /** Locate overlay on the live frame: levels come from the held values,
     *  or from `live` when none are held. */
    private fun paintLocated(written: MutableSet<Int>) {
        for (id in located.value) {
            val f = show.value.fixtures.firstOrNull { it.id == id } ?: continue
            val ft = typeOf(f) ?: continue
            val cur = locateHold[id]
                ?: ShowEngine.read(live, f, ft.channels.size)
            if (ShowEngine.overlay(live, f, ShowEngine.locateLevels(ft, cur), ft)) {
                written.add(f.output)
            }
        }
    }

    /**
     * Cancels the old loop, paints and pushes phase 0 at once, then launches runEffectLoop with
     * the start time so the phase is measured from now. With no runs it only cancels.
     */
    private fun restartEffectLoop() {
        effectJob?.cancel()
        if (effectRuns.isEmpty()) {
            effectJob = null
            return
        }
        // O quadro inicial sai na hora; o laço anima a partir de `started`.
        push(paintLayers(0.0))
        revision.intValue++
        val started = System.nanoTime()
        effectJob = scope.launch { runEffectLoop(started, this@ShowViewModel) }
    }

    /**
     * Stops every effect, the audio, the follow state and any position fade. live keeps its last
     * painted frame, so the output holds the last look.
     */
    fun stopEffect() {
        val had = effectRuns.isNotEmpty()
        audio.stop()
        effectJob?.cancel()
        effectJob = null
        positionJob?.cancel()
        lastEffect = null
        publishRuns(emptyList())
        followHold = null
        followShift = 0.0
        followSpot.value = null
        if (had) {
            revision.intValue++
            status.value = I18n.t("Efeito parado. O último quadro continua.")
        }
    }

    /**
     * Para um tipo de efeito só nos aparelhos indicados. Runs que ficam sem
     * aparelho saem da lista; os aparelhos guardam o último quadro.
     */
    private fun stopKindOn(kind: EffectKind, ids: Set<String>) {
        // The fixtures keep their last painted levels; repush then sends them as they stand.
        if (ids.isEmpty()) return
        val next = effectRuns.mapNotNull {
            if (it.kind != kind) return@mapNotNull it
            val left = it.ids - ids
            if (left.isEmpty()) null
            else it.copy(ids = left, origins = it.origins - ids)
        }
        if (next == effectRuns) return
        commitRuns(next)
        status.value = I18n.t(
            "%s parado nos aparelhos selecionados. O último quadro continua.",
            ShowCatalog.effectLabel(kind),
        )
        repush()
    }

    /**
     * Tira os aparelhos selecionados de todos os efeitos e de todas as
     * camadas. O último quadro continua nos aparelhos.
     */
    fun stopSelectedEffects() {
        // Unlike startEffect, this needs an explicit selection.
        val ids = selected.value
        if (ids.isEmpty()) {
            status.value = I18n.t("Selecione os aparelhos para limpar o efeito.")
            return
        }
        val touched = effectRuns.any { it.ids.any(ids::contains) }
        // All layers at once; a run left with no fixtures is dropped.
        dropIdsFromLayers(ids, EffectLayer.entries.toSet())
        status.value = if (touched) I18n.t("Efeito limpo nos aparelhos selecionados. " +
            "O último quadro continua.") else I18n.t("Esses aparelhos não estavam no efeito.")
        repush()
    }

    /**
     * Arrasta o alvo do SEGUIDOR direto no mapa, com o efeito rodando. A
     * trava segura a mira nesse ponto. Um quadro sai na hora do toque,
     * sem esperar o tique do laço.
     */
    fun dragFollow(x: Float, y: Float) {
        // Nothing happens unless a follow run exists.
        val run = effectRuns.firstOrNull { it.kind == EffectKind.SEGUIDOR } ?: return
        val deck = show.value
        // The point stays 0.04 inside the floor edges. Example: on a 0 to 1 floor, a drag to x =
        // 1.2 is clamped to 0.96.
        val clamped = Pair(
            x.coerceIn(deck.floorMinX + 0.04f, deck.floorMaxX - 0.04f),
            y.coerceIn(deck.floorMinY + 0.04f, deck.floorMaxY - 0.04f),
        )
        followHold = clamped
        followSpot.value = clamped           // a mira-luz no mapa segue o dedo
        revision.intValue++
        val sent = LinkedHashSet<Int>()
        for (fixture in show.value.fixtures) {
            if (fixture.id !in run.ids) continue
            val type = typeOf(fixture) ?: continue
            // Each fixture is rendered on its own, index 0 of 1, at the last loop phase, so the
            // rig follows the finger without waiting for a loop tick.
            val painted = ShowEngine.renderEffect(live, fixture, type, EffectKind.SEGUIDOR,
                motionPhase, 0, 1,
                followX = clamped.first, followY = clamped.second)
            if (painted) sent += fixture.output
        }
        if (sent.isNotEmpty()) push(sent)
    }

    /**
     * Only the hold is dropped. followSpot still holds the last dragged point, so paintLayers
     * keeps aiming there.
     */
    fun releaseFollow() {
        followHold = null
    }

    /**
     * Ajusta as quinas do piso. Cada lado fica entre -2 e 3, e o piso nunca
     * fica menor que `minSpan`: o lado que mais se moveu é o que cede.
     */
    fun setFloor(minX: Float, minY: Float, maxX: Float, maxY: Float, persist: Boolean = false) {
        val minSpan = 0.35f   // encolher demais junta as quinas num ponto só
        val base = show.value
        var nextMinX = minX.coerceIn(-2f, 3f)
        var nextMaxX = maxX.coerceIn(-2f, 3f)
        var nextMinY = minY.coerceIn(-2f, 3f)
        var nextMaxY = maxY.coerceIn(-2f, 3f)
        // Example: a floor of 0 to 1 dragged to minX 0.8 and maxX 1 leaves a span of 0.2. minX
        // moved 0.8 and maxX 0, so minX yields and becomes 1 − 0.35 = 0.65.
        if (nextMaxX < nextMinX + minSpan) {
            if (abs(nextMinX - base.floorMinX) >= abs(nextMaxX - base.floorMaxX)) nextMinX = nextMaxX - minSpan
            else nextMaxX = nextMinX + minSpan
        }
        if (nextMaxY < nextMinY + minSpan) {
            if (abs(nextMinY - base.floorMinY) >= abs(nextMaxY - base.floorMaxY)) nextMinY = nextMaxY - minSpan
            else nextMaxY = nextMinY + minSpan
        }
        // persist defaults to false so that a drag does not write the file at every step;
        // commitFloor saves at the end.
        update(show.value.copy(floorMinX = nextMinX, floorMinY = nextMinY, floorMaxX = nextMaxX, floorMaxY = nextMaxY), persist)
        // The follow spot is pulled back inside the new floor with the same 0.04 margin dragFollow
        // uses.
        followSpot.value?.let {
            followSpot.value = Pair(it.first.coerceIn(nextMinX + 0.04f, nextMaxX - 0.04f),
                                    it.second.coerceIn(nextMinY + 0.04f, nextMaxY - 0.04f))
        }
        revision.intValue++
    }

    fun commitFloor() = persistShow()

    /**
     * Patch warnings worked out by ShowEngine from the fixtures and their types.
     */
    fun warnings(): List<String> {
        val types = show.value.types.associateBy { it.id }
        return ShowEngine.warnings(show.value.fixtures, types)
    }

    /** Universo da saída: o configurado, ou o de fábrica quando não há. */
    fun universeOf(output: Int): Int {
        val value = universes.value
        return if (output in value.indices) value[output]
        else ArtNetPackets.FACTORY_UNIVERSES[output]
    }

    /**
     * Lê pan e tilt atuais dos alvos do efeito. O primeiro valor achado de
     * cada papel vale; o que faltar fica em 127. Sem nenhum dos dois, null.
     */
    fun readPosition(): Pair<Int, Int>? {
        var pan: Int? = null
        var tilt: Int? = null
        for (fixture in effectTargets()) {
            val type = typeOf(fixture) ?: continue
            val levels = ShowEngine.read(live, fixture, type.channels.size)
            type.channels.forEachIndexed { index, channel ->
                val value = levels.getOrElse(index) { 0 }
                if (channel.role == ChannelRole.PAN && pan == null) pan = value
                if (channel.role == ChannelRole.TILT && tilt == null) tilt = value
            }
            if (pan != null && tilt != null) break
        }
        if (pan == null && tilt == null) return null
        return Pair(pan ?: 127, tilt ?: 127)
    }

    /**
     * Sets both axes through setPanTilt, so a running motion or rhythm effect moves its origin
     * instead of live.
     */
    fun applyPanTilt(pan: Int, tilt: Int): Boolean = setPanTilt(pan, tilt)

    /** Cor do ladrilho de um aparelho do show. */
    fun fixtureFace(fixture: Fixture): Color = fixtureSwatchColor()(fixture)

    /** Cor do ladrilho de um aparelho da casa. */
    fun structureFace(fixture: Fixture): Color = structureSwatchColor()(fixture)

    /**
     * Colour of a house fixture, taken from houseLive, the image house frames are built from, with
     * blackout, master and strobe applied as in shownIntensity. The located house fixture shows
     * white.
     */
    fun structureSwatch(fixture: Fixture): IntArray {
        // Leituras para o Compose recompor quando esses estados mudarem.
        revision.intValue
        master.intValue
        blackout.value
        locatedHouse.value
        if (locatedHouse.value == fixture.id) return intArrayOf(255, 255, 255)
        val type = show.value.houseTypes.firstOrNull { it.id == fixture.typeId }
            ?: return intArrayOf(0, 0, 0)
        if (fixture.output !in houseLive.indices) return intArrayOf(0, 0, 0)
        val levels = ShowEngine.read(houseLive, fixture, type.channels.size)
        return shownIntensity(type, levels, ShowEngine.levelsRgb(type, levels))
    }

    /**
     * Marca do gobo de um aparelho da casa: o passo do canal GOBO mais
     * próximo do nível atual (ou o gobo de catálogo mais próximo, sem passos).
     */
    fun structureGobo(fixture: Fixture): GoboMark? {
        // Leituras para o Compose recompor quando esses estados mudarem.
        revision.intValue
        locatedHouse.value
        if (locatedHouse.value == fixture.id) return GoboMark.ABERTO
        val type = show.value.houseTypes.firstOrNull { it.id == fixture.typeId } ?: return null
        val index = type.channels.indexOfFirst { it.role == ChannelRole.GOBO }
        if (index < 0) return null
        if (fixture.output !in houseLive.indices) return null
        val levels = ShowEngine.read(houseLive, fixture, type.channels.size)
        val level = levels.getOrElse(index) { 0 }.coerceIn(0, 255)
        val steps = type.channels[index].steps
        // Example: steps at 0, 32 and 64 with a level of 40 pick the 32 step. Its name is then
        // looked up among the catalogue gobos, and a name not found there gives null.
        val name = if (steps.isEmpty()) {
            ShowCatalog.gobos.minByOrNull { abs(it.dmx - level) }?.name
        } else {
            steps.minByOrNull { abs(it.dmx - level) }?.name
        }
        return ShowCatalog.gobos.firstOrNull { it.name == name }?.mark
    }

    /**
     * Marca do gobo de um aparelho do show, lida do quadro ao vivo pelo
     * mesmo critério de `structureGobo`.
     */
    fun fixtureGobo(fixture: Fixture): GoboMark? {
        // Leituras para o Compose recompor quando esses estados mudarem.
        revision.intValue
        located.value
        if (fixture.id in located.value) return GoboMark.ABERTO
        val type = typeOf(fixture) ?: return null
        val index = type.channels.indexOfFirst { it.role == ChannelRole.GOBO }
        if (index < 0) return null
        val levels = ShowEngine.read(live, fixture, type.channels.size)
        val level = levels.getOrElse(index) { 0 }.coerceIn(0, 255)
        val steps = type.channels[index].steps
        val name = if (steps.isEmpty()) {
            ShowCatalog.gobos.minByOrNull { abs(it.dmx - level) }?.name
        } else {
            steps.minByOrNull { abs(it.dmx - level) }?.name
        }
        return ShowCatalog.gobos.firstOrNull { it.name == name }?.mark
    }

    /** Pan/tilt readout of a fixture, null when it has no such channels. */
    fun fixtureAim(fixture: Fixture): Pair<Int, Int>? {
        val type = typeOf(fixture) ?: return null
        if (type.channels.none { it.role == ChannelRole.PAN || it.role == ChannelRole.TILT }) {
            return null
        }
        val levels = ShowEngine.read(live, fixture, type.channels.size)
        // A missing role stays at 127. With several pan channels, the last one read wins.
        var pan = 127
        var tilt = 127
        for ((i, c) in type.channels.withIndex()) {
            val v = levels.getOrElse(i) { 127 }
            if (c.role == ChannelRole.PAN) pan = v
            if (c.role == ChannelRole.TILT) tilt = v
        }
        return pan to tilt
    }

    /** Pan/tilt of the first selected fixtures that carry those channels. */
    fun selectedPanTilt(): Pair<Int, Int>? =
        panTiltOf(show.value.fixtures.filter { it.id in selected.value })

    /**
     * Snapshot of each fixture's live block, stored on a run as its looks for effects in
     * LOOK_EFFECTS; fixtures of unknown type are left out.
     */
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
                // readAim gives null for fixtures without aim channels, which then get no origin.
                // A missing axis defaults to 127 for pan or 152 for tilt.
                val aim = ShowEngine.readAim(live, f, type) ?: continue
                put(f.id, (aim.pan ?: 127) to (aim.tilt ?: 152))
            }
        }

    /**
     * First pan and first tilt found across the fixtures; they may come from different fixtures.
     * Null only when neither role exists.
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
            if (pan != null && tilt != null) break
        }
        if (pan == null && tilt == null) return null
        return (pan ?: 127) to (tilt ?: 152)
    }

    /**
     * Park a moving fixture at centre when both its pan and tilt are unset,
     * unless a motion effect already drives it.
     */
    private fun homeMovingIfUnset(fixture: Fixture) {
        if (effectRuns.any { ShowEngine.isMotion(it.kind) && it.ids.contains(fixture.id) }) return
        val type = typeOf(fixture) ?: return
        val aim = ShowEngine.readAim(live, fixture, type) ?: return
        // A value of 0 counts as unset, like a missing axis. Only axes the fixture has are written
        // with 127.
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
        // A running position fade is cancelled so it can't overwrite these values on its next
        // frame.
        positionJob?.cancel()
        val panValue = pan?.coerceIn(0, 255)
        val tiltValue = tilt?.coerceIn(0, 255)
        val outputs = mutableSetOf<Int>()
        var moved = 0
        for (f in targets) {
            val type = typeOf(f) ?: continue
            val wrotePan = panValue != null && ShowEngine.writeRole(live, f, type, ChannelRole.PAN, panValue)
            val wroteTilt = tiltValue != null && ShowEngine.writeRole(live, f, type, ChannelRole.TILT, tiltValue)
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
        status.value = if (push(outputs)) I18n.t("%s em %s aparelhos.", pfx, moved) else
            I18n.t("%s montados. Conecte na PRO X4 para enviar.", pfx)
        return true
    }

    /** Save the selection into a numbered group, overwriting whatever it held. */
    fun saveGroup(index: Int, name: String, fixtureIds: Set<String>): Boolean {
        val trimmed = name.trim()
        if (index !in 0 until 20 || trimmed.isEmpty() || fixtureIds.isEmpty()) return false
        // Stored ids follow patch order rather than selection order, and ids no longer in the
        // patch are left out.
        val carousel = show.value.fixtures.map { it.id }.filter { it in fixtureIds }
        if (carousel.isEmpty()) return false
        val groups = show.value.groups.toMutableList()
        // Groups live in a fixed list of 20 slots, padded with nulls before writing.
        while (groups.size < 20) groups.add(null)
        groups[index] = SavedGroup(trimmed, carousel)
        update(show.value.copy(groups = groups))
        status.value = I18n.t("Grupo %s salvo.", trimmed)
        return true
    }

    /** Recall a saved group, narrowed to what is still listed. Tapping it again deselects. */
    fun selectGroup(index: Int) {
        // An empty slot, or an index outside the list, does nothing.
        val saved = show.value.groups.getOrNull(index)?.fixtureIds ?: return
        // Only what is still patched and shown by the picker's type filter.
        val members = show.value.visibleFixtures(typeFilter.value).map { it.id }.filter { it in saved }.toSet()
        if (members.isEmpty()) return
        // Tapping a group whose visible members are exactly the current selection clears the
        // selection.
        selected.value = if (selected.value == members) emptySet() else members
    }

    /** Narrow the picker to one model, or null for the whole rig. */
    fun toggleTypeFilter(typeId: String) {
        // Tapping the active filter again removes it.
        val next = if (typeFilter.value == typeId) null else typeId
        typeFilter.value = next
        // A selection must never contain a fixture the picker cannot show.
        val shown = show.value.visibleFixtures(next).map { it.id }.toSet()
        selected.value = selected.value.intersect(shown)
    }

    /**
     * Also drops ids no longer patched. A group left empty is deleted through deleteGroup, whose
     * status message is the one shown.
     */
    fun removeFromGroup(index: Int, fixtureId: String) {
        if (index !in 0 until 20) return
        val group = show.value.groups.getOrNull(index) ?: return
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

    /**
     * Pads live in a fixed list of 10 slots. When the pad is active, a revision bump and repush
     * rebuild the sent frames from the trimmed pad.
     */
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
        val fx = pad.effectFixtures.filter { it in levels.keys }
        pads[index] = pad.copy(levels = levels, effectFixtures = fx)
        update(show.value.copy(execPads = pads))
        if (index in activePads.value) {
            revision.intValue++
            repush()
        }
        status.value = I18n.t("Aparelho removido da execu\u00e7\u00e3o.")
    }

    // ---... Ações de posição ---

    /**
     * Remove um [fixtureId] de uma posição já memorizada, sem apagar o restante
     * da cena salva. Só descarta a posição inteira quando era o último aparelho.
     */
    fun removeFromPosition(index: Int, fixtureId: String) {
        if (index !in 0 until POSITION_COUNT) return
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
        // Position slots are padded with nulls up to 60 before writing.
        while (positions.size < 60) positions.add(null)
        positions[index] = pos.copy(aims = remainingAims)
        update(show.value.copy(positions = positions))
        status.value = I18n.t("Aparelho removido da posição.")
    }

    // ---... Execuções e grupos ---

    fun saveExecPad(index: Int, name: String = "", sceneId: String? = null, generated: Boolean = false, program: Int = 0): Boolean {
        // The levels come, in order of priority, from a generated look for program, from the given
        // scene, or from a capture of every fixture, with the selection ignored. Effects come from
        // the scene, or from runs touching the captured fixtures. An active pad is applied again
        // at once.
        if (index !in 0 until 10) return false
        val cue = sceneId?.let { id -> show.value.scenes.firstOrNull { it.id == id } }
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
        val shown = label.ifEmpty { "%02d".format(index + 1) }
        if (generated) overlayGenerated(levels)
        status.value = I18n.t("Execução %s salva.", shown)
        if (index in activePads.value) refreshExecLive()
        return true
    }

    /**
     * An empty slot only shows the hint; otherwise the pad flips and the exec layer is rebuilt.
     */
    fun toggleExecPad(index: Int) {
        val pad = show.value.execPads.getOrNull(index)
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

    /**
     * Turning off a deleted pad that was active rebuilds the exec layer without it.
     */
    fun deleteExecPad(index: Int) {
        if (index !in 0 until 10) return
        val pads = show.value.execPads.toMutableList()
        while (pads.size < 10) pads.add(null)
        val shown = pads[index]?.name?.trim().orEmpty()
        pads[index] = null
        update(show.value.copy(execPads = pads))
        if (index in activePads.value) {
            activePads.value = activePads.value - index
            refreshExecLive()
        }
        status.value = I18n.t("Execução %s excluída.", shown.ifEmpty { "%02d".format(index + 1) })
    }

    /**
     * Rebuilds the exec layer from scratch each time: live is restored from the image saved when
     * the first pad went on, then the active pads overlay it in index order. Pads with effects
     * restart runs on their stored scope. When no active pad carries effects any more, runs
     * started by pads are stopped.
     */
    private fun refreshExecLive() {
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
            if (execUnderlayHeld) {
                // The last pad went off: the saved image is copied back, so the look from before
                // the pads returns.
                execUnderlay.forEachIndexed { i, s -> s.copyInto(live[i]) }
                execUnderlayHeld = false
            }
            revision.intValue++
            repush()
            return
        }
        if (!execUnderlayHeld) {
            // The first activation saves live, so pads can later be removed without losing the
            // look beneath them.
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
            // Every current run is replaced, including runs started by hand.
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

    /**
     * Clears the slot but keeps the list at 20 entries, so other groups keep their indices.
     */
    fun deleteGroup(index: Int) {
        if (index !in 0 until 20) return
        val groups = show.value.groups.toMutableList()
        while (groups.size < 20) groups.add(null)
        val shown = groups[index]?.name?.trim().orEmpty()
        groups[index] = null
        update(show.value.copy(groups = groups))
        status.value = I18n.t("Grupo %s excluído.", shown.ifEmpty { "%02d".format(index + 1) })
    }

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
        // Selected fixtures add or overwrite their live aim; fixtures without aim channels are
        // skipped. When nothing was written, the slot is not saved.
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
        while (positions.size < POSITION_COUNT) positions.add(null)
        positions[index] = SavedPosition(aims, name = label)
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
        while (positions.size < POSITION_COUNT) positions.add(null)
        positions[index] = null
        update(show.value.copy(positions = positions))
        status.value = I18n.t("Posição %s excluída.", "%02d".format(index + 1))
    }

    /**
     * Fades each fixture of the slot from its current pan/tilt to its saved values.
     */
    fun recallPosition(index: Int): Boolean {
        // A null slot or an index outside the list returns false with no status.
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
        val moves = ArrayList<RecallPositionMove>()
        show.value.fixtures.forEach { fixture ->
            val aim = aims[fixture.id] ?: return@forEach
            val type = typeOf(fixture) ?: return@forEach
            val current = ShowEngine.readAim(live, fixture, type)
            // The fade starts from the live value only for axes the slot stores; a null start
            // makes mixAim jump straight to the target.
            val fromPan = aim.pan?.takeIf { current != null }?.let { current!!.pan }
            val fromTilt = aim.tilt?.takeIf { current != null }?.let { current!!.tilt }
            // A fixture whose aim stores neither pan nor tilt is skipped.
            if (aim.pan == null && aim.tilt == null) return@forEach
            moves.add(RecallPositionMove(fixture, type, fromPan, fromTilt, aim.pan, aim.tilt))
        }
        if (moves.isEmpty()) {
            status.value = I18n.t("Nenhum aparelho tem canal Pan ou Tilt.")
            return false
        }
        // The moving fixtures become the selection.
        selected.value = moves.map { it.fixture.id }.toSet()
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
        // The fade follows elapsed real time, so a slow frame skips ahead instead of stretching
        // the fade; at 700 ms of 1400, progress is 0.5. The loop ends at progress 1, or as soon as
        // push reports nothing sent, such as when disconnected.
        val start = SystemClock.elapsedRealtime()
        positionJob = scope.launch {
            while (true) {
                val elapsed = SystemClock.elapsedRealtime() - start
                val progress = (elapsed / POSITION_FADE_MS.toFloat()).coerceAtMost(1f)
                if (!push(paintRecall(moves, progress))) break
                if (progress >= 1f) break
                delay(ShowEngine.FRAME_MS)
            }
            revision.intValue += 1
        }
        return true
    }

    // Writes pan/tilt only, through ShowEngine.writeAim, and returns the outputs that changed.
    internal fun paintRecall(moves: List<RecallPositionMove>, progress: Float): Set<Int> {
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
        // Example: from 100 to 200 at progress 0.25 gives 125.
        if (to == null) return null
        if (from == null) return to
        return (from + (to - from) * progress).roundToInt().coerceIn(0, 255)
    }

    // True when the slot's fixtures are exactly the selection and all sit at the saved
    // values. Older slots with one pan/tilt pair check every fixture with a pan or tilt channel.
    fun positionMatches(index: Int): Boolean {
        // Read so that callers are recomposed when the live values change.
        @Suppress("UNUSED_EXPRESSION") revision.intValue
        // An index without a slot reports no match.
        val position = show.value.positions.getOrNull(index) ?: return false
        if (position.aims.isNotEmpty()) {
            val saved = position.aims.keys.filter { id -> show.value.fixtures.any { it.id == id } }.toSet()
            if (saved.isEmpty() || saved != selected.value) return false
            return saved.all { id ->
                val fixture = show.value.fixtures.first { it.id == id }
                val type = typeOf(fixture) ?: return@all false
                val aim = ShowEngine.readAim(live, fixture, type) ?: return@all false
                val target = position.aims[id] ?: return@all false
                // Only axes the slot stores are compared; a stored axis that the fixture can't
                // report counts as a mismatch.
                !((target.pan != null && target.pan != aim.pan) || (target.tilt != null && target.tilt != aim.tilt))
            }
        }
        val pan = position.pan ?: return false
        val tilt = position.tilt ?: return false
        val fixtures = show.value.fixtures.filter { fixture ->
            val type = typeOf(fixture)
            type != null && type.channels.any { it.role == ChannelRole.PAN || it.role == ChannelRole.TILT }
        }
        if (fixtures.isEmpty()) return false
        // Older slots ignore the selection and require every fixture with pan or tilt to sit at
        // the shared values; an axis the fixture lacks passes.
        return fixtures.all { fixture ->
            val type = typeOf(fixture) ?: return@all false
            val aim = ShowEngine.readAim(live, fixture, type) ?: return@all false
            (aim.pan != null && pan == aim.pan || aim.pan == null) &&
                    (aim.tilt != null && tilt == aim.tilt || aim.tilt == null)
        }
    }

    /** The current show encoded as project text. */
    fun projectText(): String = ShowCodec.encode(show.value)

    /**
     * Lists the local project files held by the repository.
     */
    fun projectFiles(): List<File> = repository.projectFiles()

    /**
     * The project name is cleared, so canAutoSave turns false, then an empty show is applied. The
     * output keeps its last levels until something repaints live.
     */
    fun newProject(): Boolean {
        projectName.value = null
        return applyShow(ShowCatalog.empty(), I18n.t("Projeto novo. O último sinal continua até uma cena, efeito ou fader."))
    }

    fun projectExists(name: String): Boolean = repository.projectExists(name)

    /** True when the project has a name and is not a demo. */
    fun canAutoSave(): Boolean {
        val current = projectName.value
        return !current.isNullOrBlank() && !ShowCatalog.isDemoProject(current)
    }

    /** Values outside [AUTO_SAVE_MINUTES] turn auto save off (0). */
    fun setAutoSaveMinutes(minutes: Int) {
        // Stored in preferences and the timer restarted with the new interval; 0 cancels it.
        val value = if (minutes in AUTO_SAVE_MINUTES) minutes else 0
        autoSaveMinutes.intValue = value
        preferences.edit().putInt(KEY_AUTO_SAVE, value).apply()
        startAutoSave()
    }

    /**
     * projectName takes the written file's name without its extension, as returned by the
     * repository.
     */
    fun saveLocalProject(name: String, quiet: Boolean): Boolean {
        if (ShowCatalog.isDemoProject(name)) {
            status.value = I18n.t("O projeto DEMO é fixo.")
            return false
        }
        return try {
            val file = repository.writeProjectFile(name, ShowCodec.encode(show.value))
            projectName.value = file.nameWithoutExtension
            if (!quiet) status.value = I18n.t("Projeto %s salvo.", file.nameWithoutExtension)
            true
        } catch (e: Exception) {
            status.value = I18n.t("Não foi possível salvar o projeto.")
            false
        }
    }

    /**
     * The demo project is refused; otherwise the repository's result decides both the message and
     * the return value.
     */
    fun deleteLocalProject(name: String): Boolean {
        if (ShowCatalog.isDemoProject(name)) {
            status.value = I18n.t("O projeto DEMO é fixo.")
            return false
        }
        val deleted = repository.deleteProjectFile(name)
        status.value = I18n.t(
            if (deleted) "Projeto excluído." else "Não foi possível excluir o projeto."
        )
        return deleted
    }

    /**
     * The name is matched against the full file name, extension included, and projectName is set
     * only when the text opened.
     */
    fun readLocalProject(name: String): Boolean {
        val file = repository.projectFiles().firstOrNull { it.name == name } ?: return false
        return applyProjectText(runCatching { file.readText() }.getOrNull()).also { opened ->
            if (opened) projectName.value = file.nameWithoutExtension
        }
    }

    /**
     * Sends the file through the import path, so the current house patch is kept, rather than
     * opening it as a project.
     */
    fun importLocalProject(name: String): Boolean {
        val file = repository.projectFiles().firstOrNull { it.name == name } ?: return false
        return importShowBytes(runCatching { file.readBytes() }.getOrNull(), file.name)
    }

    /**
     * Same import path as importShow, for bytes that are already in memory.
     */
    fun importShowData(bytes: ByteArray?, name: String): Boolean = importShowBytes(bytes, name)

    fun openProjectData(bytes: ByteArray?): Boolean =
        applyProjectText(bytes?.toString(Charsets.UTF_8))

    /**
     * A null stream from the resolver becomes an exception, so both failures end with the same
     * message.
     */
    fun writeProject(uri: Uri): Boolean = try {
        val context: Application = getApplication()
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(ShowCodec.encode(show.value).toByteArray(Charsets.UTF_8))
        } ?: error("sem arquivo")
        status.value = I18n.t("Projeto salvo.")
        true
    } catch (e: Exception) {
        status.value = I18n.t("Não foi possível salvar o projeto.")
        false
    }

    /**
     * A read failure gives null text, which applyProjectText reports as not a project.
     */
    fun readProject(uri: Uri): Boolean {
        val text = runCatching {
            val context: Application = getApplication()
            context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.readBytes().toString(Charsets.UTF_8)
            }
        }.getOrNull()
        return applyProjectText(text)
    }

    /**
     * Any decode exception reads as not a project; success replaces the whole show through
     * applyShow.
     */
    private fun applyProjectText(text: String?): Boolean {
        if (text.isNullOrBlank()) {
            status.value = I18n.t("Esse arquivo não é um projeto do dmxwifi.")
            return false
        }
        return try {
            applyShow(
                ShowCodec.decode(text),
                I18n.t("Projeto aberto. O último sinal continua até uma cena, efeito ou fader.")
            )
        } catch (e: Exception) {
            status.value = I18n.t("Esse arquivo não é um projeto do dmxwifi.")
            false
        }
    }

    /**
     * Resets every piece of session state tied to the old show: effects, locate, selection,
     * filter, active palettes, active scene, copied scene, pads and cue index. House data survives
     * only the call that follows an import, which sets preserveHouseLive for it. Routing closes
     * when the new show has no house fixtures. Always returns true.
     */
    private fun applyShow(next: ShowFile, message: String): Boolean {
        stopEffect()
        dropLocate()
        locatedHouse.value = null
        selected.value = emptySet()
        typeFilter.value = null
        activeColor.value = null; activeGobo.value = null
        activeScene.value = null; copiedSceneId.value = null
        activePads.value = emptySet()
        execUnderlayHeld = false; execPadEffects = false; effectFixtureIds.value = emptySet(); cueIndex.intValue = -1
        if (preserveHouseLive) {
            preserveHouseLive = false
        } else {
            houseLive.forEach { it.fill(0) }
            armedShow.clear()
            houseLocked = false
        }
        if (next.houseFixtures.isEmpty()) routeOpen.value = false
        update(next)
        status.value = message
        return true
    }

    /**
     * Routing needs house fixtures to link to.
     */
    fun openRoute() {
        if (show.value.houseFixtures.isEmpty()) {
            status.value = I18n.t("Traga um show para vincular com a estrutura.")
            return
        }
        beginRoute()
    }

    /**
     * Restores the draft and, if it changed, the saved routes to the baseline taken when routing
     * opened.
     */
    fun cancelRoute() {
        routeDraft.value = routeBaseline
        if (show.value.routes != routeBaseline) update(show.value.copy(routes = routeBaseline))
        closeRoute()
    }

    /**
     * Each link and unlink has already saved the routes; saving only moves the baseline, so a
     * later cancel no longer reverts them.
     */
    fun saveRoute() {
        routeBaseline = routeDraft.value
        status.value = I18n.t("Roteamento salvo.")
        closeRoute()
    }

    /**
     * Resends all outputs when routing was open or a house fixture was located, so the locate
     * levels leave the frame.
     */
    fun closeRoute() {
        val wasOpen = routeOpen.value || locatedHouse.value != null
        locatedHouse.value = null
        routeOpen.value = false
        // Ao sair do vínculo, reenvia as quatro saídas.
        if (wasOpen) dispatch((0 until ArtNetClient.OUTPUTS).toSet())
    }

    // Traz um show de fora. Os aparelhos da estrutura deste palco são
    // preservados e os do arquivo são roteados para ela. Sem estrutura
    // definida, o patch local vira a estrutura.
    fun importShow(uri: Uri): Boolean {
        val context: Application = getApplication()
        val resolver = context.contentResolver
        // The display name from the provider is preferred, falling back to the URI's last path
        // segment; ShowImport receives it with the bytes.
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        val bytes = runCatching {
            resolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
        return importShowBytes(bytes, name)
    }

    /**
     * Text is imported as UTF-8 bytes under a fixed file name.
     */
    fun importShowText(text: String?): Boolean =
        if (text.isNullOrBlank())
            false.also { status.value = I18n.t("Esse arquivo não é um show do dmxwifi, da MA2 ou da MA3.") }
        else importShowBytes(text.toByteArray(Charsets.UTF_8), "show.txt")

    /**
     * The house is the current house patch or, when there is none, the local patch. The import
     * replaces the show but keeps that house. Because houseLocked is set, show levels reach the
     * house only through routes and only after something arms them.
     */
    private fun importShowBytes(bytes: ByteArray?, name: String): Boolean {
        if (bytes == null || bytes.isEmpty()) {
            status.value = I18n.t("Esse arquivo não é um show do dmxwifi, da MA2 ou da MA3.")
            return false
        }
        val current = show.value
        val fixtures = current.houseFixtures.ifEmpty { current.fixtures }
        val types = if (current.houseFixtures.isNotEmpty()) current.houseTypes else current.types
        if (fixtures.isEmpty()) {
            status.value = I18n.t("A estrutura local precisa de aparelhos no patch.")
            return false
        }
        val imported = try {
            ShowImport.read(bytes, name)
        } catch (error: IllegalArgumentException) {
            status.value = error.message ?: I18n.t("Esse arquivo não é um show do dmxwifi, da MA2 ou da MA3.")
            return false
        } catch (e: Exception) {
            status.value = I18n.t("Esse arquivo não é um show do dmxwifi, da MA2 ou da MA3.")
            return false
        }
        // Show MA sobre patch MA com estrutura definida: complementa em vez
        // de substituir. Um show dmxwifi sempre substitui.
        val maveis = current.houseFixtures.isNotEmpty() &&
            imported.source != "dmxwifi" &&
            current.fixtures.all { it.id.startsWith("ma-") } &&
            imported.show.fixtures.all { it.id.startsWith("ma-") }
        stopEffect()
        // rememberHouse copies the house fixtures' current levels out of live before live is
        // zeroed on the next line, so the house keeps its look across the import. A merge keeps
        // houseLive as it was.
        if (!maveis) rememberHouse(fixtures, types)
        live.forEach { it.fill(0) }
        armedShow.clear()
        preserveHouseLive = true
        houseLocked = true
        projectName.value = null
        val merged = if (maveis) ShowImport.merge(current, imported.show) else imported.show
        val adopted = merged.copy(
            houseTypes = types,
            houseFixtures = fixtures,
            routes = if (maveis) merged.routes else emptyList() // complemento preserva o roteamento
        )
        return applyShow(
            adopted,
            broughtMessage(imported.source, adopted)
        ).also {
            // Routing opens right away so fixtures can be linked, and all four outputs are resent.
            beginRoute()
            dispatch(0.until(4).toSet())
        }
    }

    /**
     * Counts of exactly 1 use the singular forms; every other count, 0 included, uses the plural.
     */
    private fun broughtMessage(source: String, show: ShowFile): String {
        val origin = when (source) {
            "MA2" -> I18n.t("da MA2")
            "MA3" -> I18n.t("da MA3")
            else -> I18n.t("do dmxwifi")
        }
        val fixtures = if (show.fixtures.size == 1) {
            I18n.t("1 aparelho")
        } else {
            I18n.t("%s aparelhos", show.fixtures.size)
        }
        val scenes = if (show.scenes.size == 1) {
            I18n.t("1 cena")
        } else {
            I18n.t("%s cenas", show.scenes.size)
        }
        return I18n.t(
            "Show %s aberto. %s, %s. Vincule cada aparelho do mapa com um aparelho da estrutura.",
            origin, fixtures, scenes
        )
    }

    /**
     * pairRoute builds the new list from the draft. It is saved at once, and all outputs are
     * resent so the link takes effect on the rig immediately.
     */
    fun linkRoute(showFixtureId: String, houseFixtureId: String) {
        val file = show.value
        if (file.fixtures.none { it.id == showFixtureId }) return
        if (file.houseFixtures.none { it.id == houseFixtureId }) return
        val showName = file.fixtures.first { it.id == showFixtureId }.name
        val houseName = file.houseFixtures.first { it.id == houseFixtureId }.name
        val routes = ShowEngine.pairRoute(routeDraft.value, showFixtureId, houseFixtureId)
        routeDraft.value = routes
        update(file.copy(routes = routes))
        status.value = I18n.t("%s ligado a %s.", showName, houseName)
        dispatch((0 until ArtNetClient.OUTPUTS).toSet())
    }

    /**
     * The fixture is dropped from the draft through releaseRoute, saved, and all outputs are
     * resent.
     */
    fun unlinkRoute(showFixtureId: String) {
        val file = show.value
        val name = file.fixtures.firstOrNull { it.id == showFixtureId }?.name ?: return
        val routes = ShowEngine.releaseRoute(routeDraft.value, showFixtureId)
        routeDraft.value = routes
        update(file.copy(routes = routes))
        status.value = I18n.t("%s sem vínculo.", name)
        dispatch((0 until ArtNetClient.OUTPUTS).toSet())
    }

    /**
     * Toggles locate for one house fixture, so a second one replaces the first; houseFrame applies
     * the locate levels on its output.
     */
    fun locateHouse(fixtureId: String) {
        val house = show.value.houseFixtures.firstOrNull { it.id == fixtureId } ?: return
        locatedHouse.value = if (locatedHouse.value == fixtureId) null else fixtureId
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

    /**
     * Like locateHouse, but it never turns locate off; a repeat for the same fixture does nothing.
     */
    fun holdHouse(fixtureId: String) {
        val house = show.value.houseFixtures.firstOrNull { it.id == fixtureId } ?: return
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

    /**
     * Snapshots the saved routes as both baseline and draft, so cancelRoute can undo the edits of
     * this session.
     */
    private fun beginRoute() {
        routeBaseline = show.value.routes
        routeDraft.value = show.value.routes
        routeOpen.value = true
    }

    /**
     * Only meaningful with house fixtures; otherwise ignored. Arming lifts houseLocked, which lets
     * routed show levels into the house frame.
     */
    private fun arm(ids: Collection<String>) {
        if (ids.isEmpty() || show.value.houseFixtures.isEmpty()) return
        armedShow += ids
        houseLocked = false
    }

    /**
     * Zeroes houseLive, then copies each house fixture's channels from live at the same output and
     * address. Fixtures with an unknown type or an address out of range are skipped.
     */
    private fun rememberHouse(fixtures: List<Fixture>, types: List<FixtureType>) {
        houseLive.forEach { it.fill(0) }
        val map = types.associateBy { it.id }
        fixtures.forEach { fixture ->
            val type = map[fixture.typeId] ?: return@forEach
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

    /**
     * A deleted scene still referenced by a trigger or cue is shown as Cena removida.
     */
    fun sceneName(sceneId: String): String {
        return show.value.scenes.firstOrNull { it.id == sceneId }?.name ?: I18n.t("Cena removida")
    }

    /**
     * Cancels every job and the parent scope, then stops the Art-Net client.
     */
    override fun onCleared() {
        audio.stop()
        effectJob?.cancel()
        strobeJob?.cancel()
        autoJob?.cancel()
        searchJob?.cancel()
        positionJob?.cancel()
        autoSaveJob?.cancel()
        job.cancel()
        client.stop()
    }

    /**
     * True when the type has a dimmer or any colour channel.
     */
    private fun hasIntensity(type: FixtureType): Boolean {
        return type.channels.any {
            it.role == ChannelRole.DIMMER || it.role == ChannelRole.RED || it.role == ChannelRole.GREEN ||
                it.role == ChannelRole.BLUE || it.role == ChannelRole.WHITE || it.role == ChannelRole.AMBER
        }
    }

    private fun selectedFixtures(): List<Fixture> {
        return show.value.fixtures.filter { it.id in selected.value }
    }

    /**
     * The selection if there is one, else the whole patch, so most palette and effect actions act
     * on every fixture when nothing is selected.
     */
    private fun effectTargets(): List<Fixture> {
        val selectedFixtures = selectedFixtures()
        return if (selectedFixtures.isEmpty()) show.value.fixtures else selectedFixtures
    }

    /**
     * Looks up show types only, never houseTypes; a null makes callers skip the fixture.
     */
    private fun typeOf(fixture: Fixture): FixtureType? {
        return show.value.types.firstOrNull { it.id == fixture.typeId }
    }

    /**
     * With house fixtures every output is sent, since routing can carry a show fixture's levels to
     * a house fixture on another output. Returns false when not connected or when there is nothing
     * to send.
     */
    internal fun push(outputs: Set<Int>): Boolean {
        val target = if (show.value.houseFixtures.isNotEmpty()) (0 until ArtNetClient.OUTPUTS).toSet() else outputs
        return dispatch(target)
    }

    /**
     * Builds each frame fresh from the current state right before writing it.
     */
    private fun dispatch(outputs: Set<Int>): Boolean {
        if (!connected.value || outputs.isEmpty()) return false
        outputs.forEach { client.writeFrame(it, outputFrame(it)) }
        return true
    }

    /**
     * Resends the outputs that carry fixtures; outputs with none are left alone.
     */
    private fun repush() {
        push(show.value.fixtures.map { it.output }.toSet())
    }

    // --- Live playback -------------------------------------------------------
    // Returns the frame to GO to the output port [output].
    private fun houseFrame(output: Int): ByteArray {
        // The frame sent when house fixtures exist; outputFrame hands over to this function
        // entirely in that case.
        val s = show.value
        // Live layer INTO the house layer (by match, ONLY if armed). Remap by role
        val hframe = houseLive[output].copyOf()
        if (!houseLocked && armedShow.isNotEmpty()) {
            val showTypes = s.types.associateBy { it.id }
            val houseTypes = s.houseTypes.associateBy { it.id }
            for (hf in s.houseFixtures.filter { it.output == output }) {
                val route = s.routes.find { it.houseFixtureId == hf.id } ?: continue
                if (route.showFixtureId !in armedShow) continue
                val sf = s.fixtures.find { it.id == route.showFixtureId } ?: continue
                val st = showTypes[sf.typeId] ?: continue
                val ht = houseTypes[hf.typeId] ?: continue
                val desired = ShowEngine.read(live, sf, st.channels.size)
                val start = hf.address - 1
                if (start < 0) continue
                // remapRoles is handed the house fixture's present values as its base, and its
                // result is written back over them.
                val current = IntArray(ht.channels.size) { if (start + it in hframe.indices) hframe[start + it].toInt() and 0xff else 0 }
                ShowEngine.remapRoles(st, desired, ht, current)
                current.forEachIndexed { i, v -> if (start + i in hframe.indices) hframe[start + i] = v.coerceIn(0, 255).toByte() }
            }
            hframe.copyInto(houseLive[output])
        }
        // The controls below act on a copy, so houseLive never stores blackout, master, locate or
        // inversion.
        val frame = hframe.copyOf()
        val hf = s.houseFixtures
        val ht = s.houseTypes.associateBy { it.id }
        if (blackout.value) {
            // BLACKOUT ALL: zero EVERYTHING within this output EXCEPT Pan/Tilt (so the
            // intensity goes off but the head keeps moving).
            val keep = BooleanArray(frame.size)
            for (f in hf.filter { it.output == output }) {
                val t = ht[f.typeId] ?: continue
                val base = f.address - 1
                if (base < 0) continue
                t.channels.forEachIndexed { i, c ->
                    if (base + i in keep.indices &&
                        (c.role == ChannelRole.PAN || c.role == ChannelRole.TILT)) keep[base + i] = true
                }
            }
            for (i in frame.indices) if (!keep[i]) frame[i] = 0
        } else {
            // Master = house dimmer: scale ONLY the DIMMER channels by master/255.
            // 255 doesn't touch them. STROBE/SMOKE are set from their sliders (not affected by master).
            val scale = master.intValue / 255.0
            for (f in hf.filter { it.output == output }) {
                val t = ht[f.typeId] ?: continue
                val base = f.address - 1
                if (base < 0) continue
                // Example: master 128 gives a scale of about 0.502, so a dimmer at 200 goes out as
                // 100.
                if (scale < 0.999) t.channels.forEachIndexed { i, c ->
                    if (c.role == ChannelRole.DIMMER && base + i in frame.indices) {
                        val v = frame[base + i].toInt() and 0xFF
                        frame[base + i] = (v * scale).roundToInt().coerceIn(0, 255).toByte()
                    }
                }
                val sm = smoke.intValue.coerceIn(0, 255)
                val st = strobe.intValue.coerceIn(0, 255)
                t.channels.forEachIndexed { i, c ->
                val v = when (c.role) {
                        ChannelRole.STROBE -> st   // strobe slider
                        ChannelRole.FUMACA -> sm
                        else -> null
                    }
                        if (v != null && base + i in frame.indices) frame[base + i] = v.toByte()
                }
            }
        }
        // Smoke at its slider value (also during blackout; not affected by master).
        val sm2 = smoke.intValue.coerceIn(0, 255)
        for (f in hf.filter { it.output == output }) {
            val t = ht[f.typeId] ?: continue
            val base = f.address - 1
            if (base < 0) continue
            t.channels.forEachIndexed { i, c ->
                if (c.role == ChannelRole.FUMACA && base + i in frame.indices) frame[base + i] = sm2.toByte()
            }
        }
        // Identify the located house fixture on this output.
        locatedHouse.value?.let { hid ->
            hf.firstOrNull { it.id == hid && it.output == output }?.let { f ->
                ht[f.typeId]?.let { t ->
                    val base = f.address - 1
                    if (base >= 0) {
                        // Locate levels are computed from the house layer's values;
                        // every channel except RESET gets them.
                        val cur = IntArray(t.channels.size) { if (base + it in hframe.indices) hframe[base + it].toInt() and 0xff else 0 }
                        val loc = ShowEngine.locateLevels(t, cur)
                        loc.forEachIndexed { i, v -> if (t.channels.getOrNull(i)?.role != ChannelRole.RESET && base + i in frame.indices) frame[base + i] = v.coerceIn(0, 255).toByte() }
                    }
                }
            }
        }
        // INVERT the pan/tilt/strobe channels flagged on the fixture (per channel, not the whole fixture).
        for (f in hf.filter { it.output == output }) {
            val t = ht[f.typeId] ?: continue
            val base = f.address - 1
            if (base < 0) continue
            t.channels.forEachIndexed { i, c ->
                if (c.role == ChannelRole.PAN || c.role == ChannelRole.TILT || c.role == ChannelRole.STROBE) {
                    if (f.invert.getOrElse(i) { false }) {
                        val p = base + i
                        if (p in frame.indices) frame[p] = (255 - (frame[p].toInt() and 0xff)).toByte()
                    }
                }
            }
        }
        // Tester holds override house frames as well, after inversion, so a held value goes out
        // exactly as typed.
        applyTesterHold(frame, output)
        // HOLD RESET: runs after everything that touched the frame.
        ShowEngine.holdReset(frame, output, hf, ht)
        return frame
    }

    /**
     * Random UUIDs, so ids from separate sessions and imports don't collide in practice.
     */
    private fun newId(): String = UUID.randomUUID().toString()

    /**
     * Every show change goes through here. persist false lets gesture callers update on each step
     * and save once at the end.
     */
    private fun update(next: ShowFile, persist: Boolean = true) {
        show.value = next
        if (persist) repository.save(next)
    }

    /**
     * Saves without changing the show; used to finish a gesture made with persist false.
     */
    fun persistShow() {
        repository.save(show.value)
    }

    // Gera o quadro DMX para o output. O motor escreve os slots de canal;
    // controles live (fumaça/strobe/mestre/blackout) são aplicados aqui
    // para todos os fixtures no mesmo output.
    private fun outputFrame(output: Int): ByteArray {
        // Com fixtures da casa, o quadro vem inteiro de houseFrame.
        if (show.value.houseFixtures.isNotEmpty()) {
            return houseFrame(output)
        }
        // Works on a copy, so live keeps the unscaled levels.
        val base = live[output]
        val f = base.copyOf()

        // BLACKOUT: canais PAN ou TILT ficam como estão; todo o resto cai a 0.
        // Direcionado pelo papel do canal (não por nome de tipo).
        if (blackout.value) {
            val mov = BooleanArray(f.size)
            show.value.fixtures.filter { it.output == output }.forEach { fx ->
                val ft = typeOf(fx) ?: return@forEach
                val a = fx.address - 1
                if (a < 0) return@forEach
                ft.channels.forEachIndexed { i, ch ->
                    val c = a + i
                    if (c in f.indices &&
                        (ch.role == ChannelRole.PAN || ch.role == ChannelRole.TILT))
                        mov[c] = true
                }
            }
            for (i in f.indices) if (!mov[i]) f[i] = 0      // Pan/Tilt seguram acesos
            // Fumaça mantém o valor do slider no blackout.
            val sm = smoke.intValue.coerceIn(0, 255)
            show.value.fixtures.filter { it.output == output }.forEach { fx ->
                val ft = typeOf(fx) ?: return@forEach
                val a = fx.address - 1
                if (a < 0) return@forEach
                ft.channels.forEachIndexed { i, ch ->
                    if (ch.role == ChannelRole.FUMACA && a + i in f.indices)
                        f[a + i] = sm.toByte()
                }
            }
            // Localizar.
            applyLocate(f, output)
            // Inversão por fixture (PAN/TILT/STROBE).
            applyInvert(f, output)
            // Alternador (testador) — continua aceso no blackout.
            applyTesterHold(f, output)
            // Hold & Reset: aplicado por último (inclusive depois do locate/tester).
            ShowEngine.holdReset(f, output, show.value.fixtures,
                show.value.types.associateBy { it.id })
            // Exec pad levels are not applied in this branch.
            return f
        }

        // Example: master 200 gives 200/255 ≈ 0.784, so a dimmer at 255 is sent as 200 and one at
        // 100 as 78.
        val m = master.intValue
        val mf = m / 255.0
        val sm = smoke.intValue.coerceIn(0, 255)
        val st = strobe.intValue.coerceIn(0, 255)
        // MESTRE (DIMMER): escala CADA canal de dimmer pela fração do mestre —
        // proporcional, preservando a razão RGB de cada lâmpada. Por canal:
        // leio →×fração→clamp→escrevo.
        show.value.fixtures.filter { it.output == output }.forEach { fx ->
            val ft = typeOf(fx) ?: return@forEach
            val a = fx.address - 1
            if (a < 0) return@forEach
            // Com o mestre no máximo (fração ≥ 0,999) o dimmer fica intocado.
            if (mf < 0.999) {
                ft.channels.forEachIndexed { i, ch ->
                    if (ch.role == ChannelRole.DIMMER && a + i in f.indices) {
                        val v = f[a + i].toInt() and 0xFF
                        f[a + i] = Math.round(v * mf).toInt().coerceIn(0, 255).toByte()
                    }
                }
            }
            // Strobe/fumaça: override 0..255 por papel.
            ft.channels.forEachIndexed { i, ch ->
                val v = when (ch.role) {
                    ChannelRole.STROBE -> st
                    ChannelRole.FUMACA -> sm
                    else -> null
                }
                // Strobe and smoke channels always take the slider values here, so whatever live
                // held on them is not sent.
                if (v != null && a + i in f.indices) f[a + i] = v.toByte()
            }
        }
        // Overrides manuais dos execs ativos, sobre tudo.
        applyExecPads(f, output)
        // Localizar.
        applyLocate(f, output)
        // Inversão por fixture (PAN/TILT/STROBE).
        applyInvert(f, output)
        // Alternador (testador) — segura o valor marcado acima de tudo.
        applyTesterHold(f, output)
        // HOLD & RESET: aplicado por último.
        ShowEngine.holdReset(f, output, show.value.fixtures,
            show.value.types.associateBy { it.id })
        return f
    }

    // Localizar: cada fixture marcado no output recebe os níveis calculados pelo
    // motor a partir da posição segurada; canais RESET não são tocados.
    private fun applyLocate(frame: ByteArray, output: Int) {
        // Only fixtures with held levels are painted; toggleLocate fills locateHold.
        located.value.forEach { id ->
            val fx = show.value.fixtures.find { it.id == id }
            if (fx == null || fx.output != output) return@forEach
            val ft = typeOf(fx) ?: return@forEach
            val held = locateHold[id] ?: return@forEach
            val levels = ShowEngine.locateLevels(ft, held)
            val a = fx.address - 1
            if (a < 0) return@forEach
            levels.forEachIndexed { i, v ->
                if (ft.channels.getOrNull(i)?.role != ChannelRole.RESET && a + i in frame.indices)
                    frame[a + i] = v.coerceIn(0, 255).toByte()
            }
        }
    }

    // Execs ativos (em ordem de índice) sem efeitos escrevem seus níveis por
    // fixture; canais RESET não são tocados.
    private fun applyExecPads(frame: ByteArray, output: Int) {
        val pads: List<ExecPad?> = show.value.execPads
        val fixtures: List<Fixture> = show.value.fixtures
        activePads.value.sorted().forEach { index ->
            val pad = pads.getOrNull(index)
            // Pads with effects are skipped here: refreshExecLive has already overlaid their
            // levels into live, where their effects can move them.
            if (pad == null || pad.effects.isNotEmpty()) return@forEach
            pad.levels.forEach { (id, levels) ->
                val fx = fixtures.find { it.id == id }
                if (fx == null || fx.output != output) return@forEach
                val a = fx.address - 1
                if (a < 0) return@forEach
                val ft = typeOf(fx)
                levels.forEachIndexed { offset, v ->
                    if (ft?.channels?.getOrNull(offset)?.role != ChannelRole.RESET &&
                        a + offset in frame.indices
                    ) frame[a + offset] = v.coerceIn(0, 255).toByte()
                }
            }
        }
    }

    // Testador: todo slot com valor segurado (>= 0) é sobrescrito.
    private fun applyTesterHold(frame: ByteArray, output: Int) {
        // An output without a hold array leaves the frame unchanged.
        val held = testerHold.getOrNull(output) ?: return
        for (i in frame.indices) {
            val v = held[i]
            if (v >= 0) frame[i] = v.toByte()
        }
    }

    // Inverte (255 − valor) os canais PAN/TILT/STROBE marcados como invertidos
    // no fixture.
    private fun applyInvert(frame: ByteArray, output: Int) {
        show.value.fixtures.filter { it.output == output }.forEach { fx ->
            val ft = typeOf(fx) ?: return@forEach
            val a = fx.address - 1
            if (a < 0) return@forEach
            ft.channels.forEachIndexed { i, ch ->
                if (ch.role != ChannelRole.PAN && ch.role != ChannelRole.TILT &&
                    ch.role != ChannelRole.STROBE
                ) return@forEachIndexed
                if (!fx.invert.getOrElse(i) { false }) return@forEachIndexed
                if (a + i in frame.indices) {
                    // Example: a pan of 100 is sent as 155.
                    val v = frame[a + i].toInt() and 0xFF
                    frame[a + i] = (255 - v).toByte()
                }
            }
        }
    }

    /**
     * channel − address is the 0-based index into the fixture's channels; a negative or too large
     * index gives null and no match. Example: a fixture at address 10 checks channel 12 at index
     * 2.
     */
    private fun isResetSlot(output: Int, channel: Int): Boolean =
        show.value.fixtures.any { fx ->
            fx.output == output && typeOf(fx)?.channels
                ?.getOrNull(channel - fx.address)?.role == ChannelRole.RESET
        }

    // Reinicia o auto-save: regrava o projeto aberto a cada `minutes` minutos (0 = desligado).
    private fun startAutoSave() {
        // Any previous timer is cancelled first, so changing the interval never leaves two timers
        // running.
        autoSaveJob?.cancel()
        val minutes = autoSaveMinutes.intValue
        if (minutes <= 0) return
        autoSaveJob = scope.launch { runAutoSave(minutes, this@ShowViewModel) }
    }

    companion object {
        val FACTORY_IP: String = ArtNetPackets.FACTORY_NODE
        /**
         * Preferences file holding the IP, broadcast flag and autosave interval.
         */
        private const val PREFS = "lumikit"

        private const val KEY_IP = "ip"
        private const val KEY_BROADCAST = "broadcast"
        /** Minutos entre autosaves da sessão (0=não). Persistido entre aberturas do app. */
        private const val KEY_AUTO_SAVE = "autoSaveMinutes"
        private const val POSITION_MOVE_MS = 2_000L

        /** Presets de minutos do autosave. */
        val AUTO_SAVE_MINUTES = setOf(0, 1, 15, 30)

        /** Number of fixed position slots. */
        const val POSITION_COUNT: Int = 60

        /**
         * Duration of the recallPosition fade, in milliseconds.
         */
        const val POSITION_FADE_MS: Long = 1400
    }
}

/**
 * Efeitos tratados como um "look": a Perseguição e as variações de dimmer e strobo.
 */
internal val LOOK_EFFECTS = setOf(
    EffectKind.PERSEGUICAO,
    EffectKind.DIMMER_SEQUENCIA, EffectKind.DIMMER_ALEATORIO, EffectKind.DIMMER_PAR_IMPAR,
    EffectKind.STROBO, EffectKind.STROBO_ALEATORIO,
)
