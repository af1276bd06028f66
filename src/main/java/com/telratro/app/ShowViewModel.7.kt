package com.telratro.app

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.ColorSwatch
import com.telratro.app.show.EffectLayer
import com.telratro.app.show.Fixture
import com.telratro.app.show.FixtureType
import com.telratro.app.show.GoboSwatch
import com.telratro.app.show.SavedScene
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine
import kotlin.math.roundToInt

/**
 * Estado da aplicação: o show, a seleção da paleta e o estado ao vivo das saídas.
 */
class ShowViewModel(application: Application) : AndroidViewModel(application) {

    private val show =
        mutableStateOf(ShowCatalog.empty())
    private val status = mutableStateOf(I18n.t("Acervo carregado."))

    // Aparelhos selecionados na paleta.
    private val selected = mutableStateOf<Set<String>>(emptySet())
    // Aparelhos com o localizador ligado agora.
    private val located = mutableStateOf<Set<String>>(emptySet())
    // Aparelhos incluídos nos efeitos.
    private val effectFixtureIds = mutableStateOf<Set<String>>(emptySet())
    private val activeColor = mutableStateOf<String?>(null)
    private val activeGobo = mutableStateOf<String?>(null)
    // Nome da cor/gobo -> aparelhos que ela pintou.
    private val colorSlots = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    private val goboSlots = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    private val activeScene = mutableStateOf("")
    // Blackout de software.
    private val blackout = mutableStateOf(false)
    // Master do palco (0..255) e estrobo (0=off .. 255=mais rápido).
    private val master = mutableIntStateOf(255)
    private val strobe = mutableIntStateOf(0)

    private val revision = mutableIntStateOf(0)

    // Níveis ao vivo de cada saída.
    private val live: Array<ByteArray>

    fun applyGobo(swatch: GoboSwatch) {
        val targets = effectTargets()
        if (targets.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos para usar a paleta.")
            return
        }
        // Um gobo da roda por vez por aparelho.
        dropIdsFromLayers(targets.map { it.id }.toSet(), setOf(EffectLayer.GOBO))
        // Outputs shared by several fixtures are pushed once, in the order they were first seen.
        val outputs = LinkedHashSet<Int>()
        val painted = LinkedHashSet<String>()
        for (fixture in targets) {
            // Fixtures whose type is not found are skipped without a message.
            val type = typeOf(fixture) ?: continue
            val levels = ShowEngine.read(live, fixture, type.channels.size)
            // The && short-circuits, so overlay runs only after a successful paint. A fixture
            // counts only when both calls succeed.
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
        // Bumping revision redraws the readers that read it, such as fixtureSwatch.
        revision.intValue = revision.intValue + 1
        // When push fails, the live levels, slots and revision are already updated, and only the
        // status changes.
        status.value = if (push(outputs))
            I18n.t("Gobo %s, valor %s, em %s aparelhos.", swatch.name, swatch.dmx, painted.size)
        else
            I18n.t("Gobo %s, valor %s, montado. Conecte na PRO X4 para enviar.", swatch.name, swatch.dmx)
    }

    /** Zera os canais de cor (R, G, B, W, A) dos aparelhos selecionados. */
    fun clearColor() {
        val targets = selectedFixtures()
        if (targets.isEmpty()) {
            status.value = I18n.t("Selecione os aparelhos para limpar a cor.")
            return
        }
        dropIdsFromLayers(targets.map { it.id }.toSet(), setOf(EffectLayer.COLOR))
        stripNamedSlot(colorSlots, targets.map { it.id }.toSet())
        // If the active color no longer paints any fixture, the first remaining name becomes
        // active, or null when none remain.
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
        val targets = selectedFixtures()
        if (targets.isEmpty()) {
            status.value = I18n.t("Selecione os aparelhos para limpar o gobo.")
            return
        }
        dropIdsFromLayers(targets.map { it.id }.toSet(), setOf(EffectLayer.GOBO))
        stripNamedSlot(goboSlots, targets.map { it.id }.toSet())
        // Same rule as for color: fall back to the first gobo name still in use, or null.
        if (goboSlots.value[activeGobo.value].isNullOrEmpty()) {
            activeGobo.value = goboSlots.value.keys.firstOrNull()
        }
        val outputs = LinkedHashSet<Int>()
        var count = 0
        for (fixture in targets) {
            val type = typeOf(fixture) ?: continue
            val levels = ShowEngine.read(live, fixture, type.channels.size)
            // Clearing a gobo means painting DMX value 0 on the Gobo channel.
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
        // Reading these states without using them makes them dependencies of the caller's
        // snapshot, so the map redraws when any of them changes, even though this path returns
        // early.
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
        return rgb to ShowEngine.nearestColor(rgb)
    }

    /** Aplica blackout, dimmer, master e o gate do estrobo ao RGB base do aparelho. */
    private fun shownIntensity(type: FixtureType, raw: IntArray, base: IntArray): IntArray {
        if (blackout.value) return intArrayOf(0, 0, 0)
        val dimAt = type.channels.indexOfFirst { it.role == ChannelRole.DIMMER }
        // A type with no dimmer channel gets its base RGB untouched, so the master and the strobe
        // gate never apply to it. Only blackout, checked above, still darkens it.
        if (dimAt < 0) return base
        val cores = type.channels.any {
            it.role == ChannelRole.RED || it.role == ChannelRole.GREEN ||
            it.role == ChannelRole.BLUE || it.role == ChannelRole.WHITE ||
            it.role == ChannelRole.AMBER
        }
        // A dimmer index past the end of raw reads as 0, which shows the fixture as dark.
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
        // Cadence runs from 0.6 Hz to 16.6 Hz. For example, strobe 255 gives 0.6 + 16.0 = 16.6
        // flashes per second, and strobe 1 gives about 0.66. In each cycle the light is on for the
        // first 45%.
        val aceso = (System.nanoTime() / 1e9 * (0.6 + 16.0 * (strb / 255.0))) % 1.0 < 0.45
        return if (aceso) shown else IntArray(shown.size)
    }

    /** Cor representativa de uma cena. */
    fun sceneSwatch(scene: SavedScene): Pair<IntArray, ColorSwatch> {
        val rgb = ShowEngine.sceneRgb(scene, show.value.fixtures, show.value.types.associateBy { it.id })
        return rgb to ShowEngine.nearestColor(rgb)
    }

    /** Cores distintas que a cena acende, para o swatch listrar. */
    fun sceneColors(scene: SavedScene): List<IntArray> {
        val types = show.value.types.associateBy { it.id }
        val cores = LinkedHashSet<Int>()
        val resultado = mutableListOf<IntArray>()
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
            // Black fixtures add no stripe.
            if (rgb[0] == 0 && rgb[1] == 0 && rgb[2] == 0) continue
            // Packs the colour into one Int so identical colours from different fixtures are
            // listed once. For example, (255, 128, 0) becomes 0xFF8000.
            val chave = (rgb[0] shl 16) or (rgb[1] shl 8) or rgb[2]
            if (cores.add(chave)) resultado.add(rgb)
        }
        return resultado
    }

    /** "Gerada N": próximo nome livre para uma cena gerada. */
    fun nextGeneratedName(): String {
        val usados = show.value.scenes.map { it.name }
        var n = 1
        // Takes the first free number. With "Gerada 1" and "Gerada 3" already used, this gives
        // "Gerada 2".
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
            val base = captureLevels(selected.value.takeIf { it.isNotEmpty() }) ?: return false
            base
        } ?: return false
        // Saved effects and effect fixture ids are narrowed to the fixtures this scene captured.
        val capturedIds = levels.keys
        val order = nextSceneOrder(column)
        val saved = SavedScene(
            id = newId(),
            name = clean,
            levels = levels,
            column = column,
            order = order,
            holdSeconds = seconds.coerceIn(0, 999),
            pauseSeconds = pause.coerceIn(0, 999),
            effects = if (generated) emptyList() else sceneEffectsFor(capturedIds),
            effectFixtureIds = if (generated) emptyList()
            else effectFixtureIds.value.filter { it in capturedIds },
        )
        update(show.value.copy(scenes = show.value.scenes + saved))
        activeScene.value = saved.id
        // Writes the generated levels onto the live outputs after the scene is stored.
        if (generated) overlayGenerated(levels)
        status.value = I18n.t("Cena %s salva.", clean)
        return true
    }
}
