package com.telratro.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.artnet.ArtNetClient
import com.telratro.app.artnet.ArtNetPackets
import com.telratro.app.artnet.ArtPollReply
import com.telratro.app.artnet.isLumikitProX4
import com.telratro.app.show.EffectKind
import com.telratro.app.show.FixtureRoute
import com.telratro.app.show.GradientSetup
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class ShowViewModel(application: Application) : AndroidViewModel(application) {
    val page = mutableStateOf(ConsolePage.REDE)

    /** Mapa em planta (true) ou em perspectiva (false); definido por [openPage]. */
    val mapFlat = mutableStateOf(true)
    val show = mutableStateOf(ShowCatalog.empty())

    /**
     * LAYOUT always shows the flat map and STAGE the perspective one. Other pages keep whatever
     * mapFlat already holds.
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

    val ip = mutableStateOf(FACTORY_IP)
    val broadcast = mutableStateOf(false)
    val connected = mutableStateOf(false)
    val status = mutableStateOf(I18n.t("A PRO X4 entra no cabo do roteador. O tablet entra na Wi-Fi dele."))
    val nodeLabel = mutableStateOf(I18n.t("Aguardando ArtPollReply"))
    /**
     * Holds the factory universes until a PRO X4 reply reports its own.
     */
    val universes = mutableStateOf(ArtNetPackets.FACTORY_UNIVERSES.toList())
    val discovered = mutableStateListOf<ArtPollReply>()
    val searching = mutableStateOf(false)
    val selected = mutableStateOf(setOf<String>())
    val typeFilter = mutableStateOf<String?>(null)
    val located = mutableStateOf(setOf<String>())
    val runningEffect = mutableStateOf<EffectKind?>(null)
    /** Efeitos em execução, como conjunto. */
    val runningEffects = mutableStateOf(emptySet<EffectKind>())
    val gradient = mutableStateOf<GradientSetup?>(null)
    val effectFixtureIds = mutableStateOf(setOf<String>())
    val activeColor = mutableStateOf<String?>(null)
    val activeGobo = mutableStateOf<String?>(null)
    val colorSlots = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    val goboSlots = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    val activeScene = mutableStateOf<String?>(null)
    val copiedSceneId = mutableStateOf<String?>(null)
    val activePads = mutableStateOf(setOf<Int>())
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
    val revision = mutableIntStateOf(0)

    val cueIndex = mutableIntStateOf(-1)
    /** Play automático de cenas. */
    val autoScenes = mutableStateOf(false)
    /** Intensidade de cor, padrão 255. */
    val colorIntensity = mutableIntStateOf(255)

    /** Cross-fade em curso (null = nenhum). */
    val scenePlayback = mutableStateOf<ScenePlayback?>(null)
    val projectName = mutableStateOf<String?>(null)
    /** Minutos entre autosaves. 0 = não. */
    val autoSaveMinutes = mutableIntStateOf(0)

    /** Rota↔aparelho: lista editável aberta. */
    val routeOpen = mutableStateOf(false)
    val routeDraft = mutableStateOf<List<FixtureRoute>>(emptyList())
    val locatedHouse = mutableStateOf<String?>(null)
    private var routeBaseline = emptyList<FixtureRoute>()

    private val preferences = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val repository = ShowRepository(application)
    private val job = SupervisorJob()
    /**
     * The SupervisorJob stops a failing child job from cancelling its siblings. Main.immediate
     * runs work on the main thread, where the Compose state above is written.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main.immediate)
    private var autoJob: Job? = null
    /** Timer do autosave periódico. */
    private var autoSaveJob: Job? = null
    private var effectJob: Job? = null
    private var positionJob: Job? = null
    private var searchJob: Job? = null
    private var strobeJob: Job? = null

    /**
     * Four universes of 512 channels each, the size of one DMX universe.
     */
    private val live = Array(4) { ByteArray(512) }

    private val houseLive = Array(4) { ByteArray(512) }
    private var houseLocked = false
    private var preserveHouseLive = false
    private val armedShow = mutableSetOf<String>()

    private val execUnderlay = Array(4) { ByteArray(512) }
    private var execUnderlayHeld = false
    private var execPadEffects = false

    /** Hold do Teste por canal (-1 = solto). */
    private val testerHold = Array(4) { IntArray(512) { -1 } }
    /** Pulso de localizar. */
    private val locateHold = mutableMapOf<String, IntArray>()

    private var effectRuns = listOf<EffectRun>()
    private var lastEffect: EffectKind? = null

    private val audio = AudioPulse()
    /** Origem de pan/tilt do movimento. */
    private var motionOriginPan: Int = 127
    private var motionOriginTilt: Int = 152
    private var motionPhase = 0.0

    val followSpot = mutableStateOf<Pair<Float, Float>?>(null)
    private var followHold: Pair<Float, Float>? = null
    private var followShift = 0.0

    /**
     * Replies from any node that is not a PRO X4 are dropped. Universes are copied only when the
     * reply lists at least four, and only the first four are kept. A node is added once per IP, so
     * later replies from the same IP don't replace the stored one.
     */
    private val client = ArtNetClient(application) { reply ->
        if (!isLumikitProX4(reply)) return@ArtNetClient

        if (reply.universes.size >= 4) universes.value = reply.universes.copyOf(4).toList()
        nodeLabel.value = I18n.t("Lumikit PRO X4 · %s", reply.ip)
        if (discovered.none { it.ip == reply.ip }) discovered.add(reply)
    }

    init {
        // getString can still return null here, so the factory IP is used as a fallback.
        ip.value = preferences.getString(KEY_IP, FACTORY_IP) ?: FACTORY_IP
        broadcast.value = preferences.getBoolean(KEY_BROADCAST, false)
        // Autosave periódico persiste entre aberturas do app (igual ao IP); um valor salvo que NÃO
        // seja um preset (AUTO_SAVE_MINUTES) cai no padrão 0.
        autoSaveMinutes.intValue = preferences.getInt(KEY_AUTO_SAVE, 0).let { if (it in AUTO_SAVE_MINUTES) it else 0 }
        show.value = repository.load()
        // autoSaveMinutes is restored from preferences before the timer is started.
        startAutoSave()
    }

    fun connect() {
        val targetIp = ip.value.trim()
        // Connecting is refused unless the trimmed IP matches a node found by search, so typing an
        // address alone is never enough.
        if (discovered.none { it.ip == targetIp }) {
            status.value = I18n.t("Busque a Lumikit PRO X4 e toque nela na lista antes de conectar.")
            return
        }
        try {
            // The running search is cancelled first, so the searching flag isn't left on while
            // connected.
            searchJob?.cancel()
            searching.value = false
            val target = client.prepare(ip.value, broadcast.value)

            client.start(target, true)

            // The IP and broadcast choice are saved only after start returns, so an address that
            // fails to open is not remembered.
            preferences.edit()
                .putString(KEY_IP, ip.value.trim())
                .putBoolean(KEY_BROADCAST, broadcast.value)
                .apply()

            connected.value = true

            val where = if (broadcast.value) I18n.t("toda a rede") else targetIp


            // A subnet warning, when present, replaces the normal connected message.
            status.value = target.subnetWarning ?: I18n.t(
                "Conectado em %s. O tablet está em %s. Conectar não envia nível.",
                where,
                target.localIp
            )
        } catch (error: Exception) {
            // Any exception from prepare or start leaves the console marked as disconnected and
            // shows the error text.
            connected.value = false
            status.value = error.message ?: I18n.t("Falha ao abrir o Art-Net.")
        }
    }

    fun disconnect() {
        // Effects are stopped before the client is closed.
        stopEffect()
        client.stop()
        connected.value = false
        status.value = I18n.t("Desconectado. A PRO X4 mantém o último ArtDMX recebido.")
    }

    companion object {
        const val FACTORY_IP: String = "192.168.0.30"
        private const val PREFS = "lumikit"

        private const val KEY_IP = "ip"
        private const val KEY_BROADCAST = "broadcast"
        /** Minutos entre autosaves da sessão (0=não). Persistido entre aberturas do app. */
        private const val KEY_AUTO_SAVE = "autoSaveMinutes"
        private const val POSITION_MOVE_MS = 2_000L

        /** Presets de minutos do autosave. */
        val AUTO_SAVE_MINUTES = setOf(0, 1, 15, 30)
    }
}
