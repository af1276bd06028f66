package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.ExecPad
import com.telratro.app.show.Fixture
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine
import com.telratro.app.show.ShowFile
import com.telratro.app.show.ShowRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ShowViewModel(application: Application) : AndroidViewModel(application) {

    private val show = mutableStateOf(ShowCatalog.empty())

    // fixtures marcados para localizar (ids)
    private val located: MutableState<Set<String>> = mutableStateOf(emptySet())

    // índices dos execs ativos
    private val activePads: MutableState<Set<Int>> = mutableStateOf(emptySet())

    // quadro DMX vivo de cada output, escrito pelo motor
    private val live = Array(ShowEngine.OUTPUTS) { ByteArray(512) }

    // CONTROLES DMX LIVE.
    // fumaça/strobe: o app fixa o valor no slot dos canais desse papel em todo
    // fixture com esse canal (override). DIMMER (mestre): NÃO sobrescreve o
    // slot — escala os dimmers proporcionalmente ao mestre, preservando a
    // razão entre as lâmpadas.
    private val master = mutableIntStateOf(255)   // 0..255  (dimmer mestre)
    private val smoke: MutableIntState = mutableIntStateOf(0)
    private val strobe: MutableIntState = mutableIntStateOf(0)
    // quando ligado: zera o quadro, exceto os canais Pan/Tilt (mantidos) e a
    // fumaça (no valor do slider).
    private val blackout = mutableStateOf(false)
    private val autoSaveMinutes = mutableIntStateOf(0) // auto-save do show em edição
    private val repository = ShowRepository(application)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main means persistShow runs
     * on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var autoSaveJob: Job? = null

    // valores segurados pelo testador por output; negativo = livre
    private val testerHold = Array(ShowEngine.OUTPUTS) { IntArray(512) { -1 } }

    // posição segurada de cada fixture localizado (por id)
    private val locateHold = mutableMapOf<String, IntArray>()

    private fun newId(): String = UUID.randomUUID().toString()

    /**
     * With persist = false only the in-memory show changes, and nothing is written to the
     * repository.
     */
    private fun update(next: ShowFile, persist: Boolean = true) {
        show.value = next
        if (persist) repository.save(next)
    }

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
        val base = live[output]
        // Copy so the per-frame overrides below never land in the engine's live buffer and do not
        // pile up from one frame to the next.
        val f = base.copyOf()

        // BLACKOUT: canais PAN ou TILT ficam como estão; todo o resto cai a 0.
        // Direcionado pelo papel do canal (não por nome de tipo).
        if (blackout.value) {
            val mov = BooleanArray(f.size)
            show.value.fixtures.filter { it.output == output }.forEach { fx ->
                val ft = typeOf(fx) ?: return@forEach
                // Addresses are 1-based: address 1 maps to index 0. Address 0 or below is skipped,
                // and channels past 512 are dropped by the indices check.
                val a = fx.address - 1
                if (a < 0) return@forEach
                ft.channels.forEachIndexed { i, ch ->
                    val c = a + i
                    if (c in f.indices &&
                        (ch.role == ChannelRole.PAN || ch.role == ChannelRole.TILT))
                        mov[c] = true
                }
            }
            // The PAN/TILT mask is built for every fixture before anything is zeroed, so one
            // fixture's zeroing cannot clear another fixture's moving channels that share the
            // output.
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
            return f
        }

        val m = master.intValue
        // Example: master 128 gives 128/255 ≈ 0.502, and a dimmer at 200 becomes round(100.4) =
        // 100.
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
                        // Bytes are signed, so a stored 200 reads as -56; masking with 0xFF
                        // restores 200 before scaling.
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
                // Strobe and smoke are always written when the fixture has such a channel, even at
                // 0, so the slider replaces whatever the engine produced.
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
        located.value.forEach { id ->
            val fx = show.value.fixtures.find { it.id == id }
            // Located ids with no matching fixture, or on another output, are ignored.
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
        val pads: List<ExecPad> = show.value.execPads
        val fixtures: List<Fixture> = show.value.fixtures
        // Pads are applied in ascending index, so on a shared slot the highest active index wins.
        activePads.value.sorted().forEach { index ->
            val pad = pads.getOrNull(index)
            // Pads with effects never write levels here.
            if (pad == null || pad.effects.isNotEmpty()) return@forEach
            pad.levels.forEach { (id, levels) ->
                val fx = fixtures.find { it.id == id }
                if (fx == null || fx.output != output) return@forEach
                val a = fx.address - 1
                if (a < 0) return@forEach
                // With no type, no channel is known to be RESET, so every level offset is written.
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
        // An output with no tester row leaves the frame unchanged.
        val held = testerHold.getOrNull(output) ?: return
        for (i in frame.indices) {
            val v = held[i]
            // Negative means free. 0..255 wraps to the byte, so 200 is written as -56 and read
            // back as 200.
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
                // A shorter invert list counts as not inverted for the remaining channels.
                if (!fx.invert.getOrElse(i) { false }) return@forEachIndexed
                if (a + i in frame.indices) {
                    val v = frame[a + i].toInt() and 0xFF
                    frame[a + i] = (255 - v).toByte()
                }
            }
        }
    }

    /**
     * The channel is 1-based: a channel equal to the fixture address is offset 0. Negative or
     * too-large offsets find no role and count as not RESET.
     */
    private fun isResetSlot(output: Int, channel: Int): Boolean =
        show.value.fixtures.any { fx ->
            fx.output == output && typeOf(fx)?.channels
                ?.getOrNull(channel - fx.address)?.role == ChannelRole.RESET
        }

    // Reinicia o auto-save: salva o show a cada `minutes` minutos (0 = desligado).
    private fun startAutoSave() {
        // Cancel first so that only one save loop runs, even when the interval drops to 0.
        autoSaveJob?.cancel()
        val minutes = autoSaveMinutes.intValue
        if (minutes <= 0) return
        autoSaveJob = scope.launch {
            while (isActive) {
                // Long arithmetic: 5 minutes gives 300,000 ms. The first save comes after one full
                // interval, not at start.
                delay(minutes * 60_000L)
                persistShow()
            }
        }
    }

    companion object {
        val AUTO_SAVE_MINUTES: Set<Int> = emptySet()
    }
}
