package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelDef
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.ColorSwatch
import com.telratro.app.show.EffectLayer
import com.telratro.app.show.PresetKind
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine

// Members used here but declared in other parts of the class:
//   private fun dropIdsFromLayers(ids: Set<String>, layers: Set<EffectLayer>)
//   private fun putNamedSlot(state: MutableState<Map<String, Set<String>>>, name: String, ids: Set<String>)
//   private fun idsOnLayer(layer: EffectLayer): Set<String>
//   private fun motionRunForTargets(): EffectRun?
//   private fun updateMotionOrigin(pan: Int?, tilt: Int?)
//   private fun layersForRole(role: ChannelRole): Set<EffectLayer>
//   fun stopEffect()
//   private fun effectTargets(): List<Fixture>
//   private fun typeOf(fixture: Fixture): FixtureType?
//   internal fun push(outputs: Set<Int>): Boolean
class ShowViewModel(application: Application) : AndroidViewModel(application) {
    // O show atual.
    private val show = mutableStateOf(ShowCatalog.empty())

    // Mensagens curtas com o resultado das operações de cena/efeito.
    private val status: MutableState<String>

    // Nome da paleta de cor ativa.
    private val activeColor: MutableState<String>
    // Cenas de cor nomeadas: nome → ids que ELA pintou.
    private val colorSlots: MutableState<Map<String, Set<String>>>

    // Contador de mudanças pros painéis observarem.
    private val revision: MutableIntState
    // Força da cor/intensidade, 0..255.
    private val colorIntensity: MutableIntState
    // Estado DMX vivo por saída.
    private val live: Array<ByteArray>

    /** Importa as anotações de [output] como uma lista contígua de canais [inicial..final];
     *  canais sem anotação entram como OUTROS. Null = sem anotações nessa saída. */
    fun importAnnotations(output: Int): List<ChannelDef>? {
        // Channels run from the lowest to the highest annotated channel. Annotations at 10 and 12
        // give 3 channels, and 11 becomes OTHER. If two annotations share a channel, associateBy
        // keeps the later one.
        val found = show.value.annotations.filter { it.output == output }.sortedBy { it.channel }
        if (found.isEmpty()) {
            status.value = I18n.t("Não há anotações no %s.", ShowCatalog.outputLabel(output))
            return null
        }
        val start = found.first().channel
        val end = found.last().channel
        val byChannel = found.associateBy { it.channel }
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
        // RESET always reads as 0, whatever byte is live on that channel.
        if (type.channels.getOrNull(channel)?.role == ChannelRole.RESET) return 0
        val levels = ShowEngine.read(live, fixture, type.channels.size)
        // Falls back to 0 when read returns fewer levels than the index.
        return levels.getOrElse(channel) { 0 }
    }

    /** Aplica uma cena a todos os aparelhos do tipo [typeId]. */
    fun applyPreset(typeId: String, kind: PresetKind) {
        // Stops the running effect first, so it can't overwrite the preset right after it is laid
        // down.
        stopEffect()
        val type = show.value.types.firstOrNull { it.id == typeId } ?: return
        val preset = ShowEngine.preset(type, kind)
        val targets = show.value.fixtures.filter { it.typeId == typeId }
        if (targets.isEmpty()) {
            status.value = I18n.t("Inclua um aparelho do tipo %s antes de usar a cena.", type.name)
            return
        }
        val outs = mutableSetOf<Int>()
        targets.forEach { fixture ->
            if (ShowEngine.overlay(live, fixture, preset, type)) outs += fixture.output
        }
        // Revision goes up even when push fails. The scene stays in live and only the message
        // changes.
        revision.intValue++
        status.value = if (push(outs)) I18n.t("%s em %s.", ShowCatalog.presetLabel(kind), type.name)
        else I18n.t("%s montado. Conecte na PRO X4 para enviar.", ShowCatalog.presetLabel(kind))
    }

    /** Pinta a cor de [swatch] nos aparelhos-alvo, com a força de colorIntensity. */
    fun applyColor(swatch: ColorSwatch) {
        val targets = effectTargets()
        if (targets.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos para usar a paleta.")
            return
        }
        val alvo = targets.map { it.id }.toSet()
        // Clears the COLOR layer for the targets before painting, so a color effect doesn't paint
        // over this swatch.
        dropIdsFromLayers(alvo, setOf(EffectLayer.COLOR))
        // Read after the COLOR drop. The DIMMER layer is left alone, so these ids keep their
        // dimmer effect.
        val dimADono = idsOnLayer(EffectLayer.DIMMER)
        val outs = mutableSetOf<Int>()
        val pintados = mutableSetOf<String>()
        targets.forEach { fixture ->
            val type = typeOf(fixture) ?: return@forEach
            val state = ShowEngine.read(live, fixture, type.channels.size)
            // Se o dimmer do aparelho está numa camada de efeito, a cor não o assume.
            val assumirDimmer = fixture.id !in dimADono
            val pintou = ShowEngine.paintColor(type, state, swatch, colorIntensity.intValue, assumirDimmer)
            if (pintou && ShowEngine.overlay(live, fixture, state, type)) {
                outs += fixture.output
                pintados += fixture.id
            }
        }
        // With nothing painted, the slot and the active color stay as they were.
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
        // Dedup key is (role, trimmed name). Two targets that each have a COLOR channel named
        // "Red" give one fader.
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
                    // Only the first STROBE channel found makes a fader, and it keeps that
                    // channel's name. Later strobes are skipped whatever their name.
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
        // Checked before the RESET test, so while motion runs, pan/tilt show the home of the first
        // target in the run. If no target is in it, they show the run origin.
        if (mRun != null) {
            val fx = effectTargets().firstOrNull { it.id in mRun.ids }?.id
            val h = if (fx != null) mRun.home(fx) else mRun.originPan to mRun.originTilt
            if (role == ChannelRole.PAN) return h.first
            if (role == ChannelRole.TILT) return h.second
        }
        if (role == ChannelRole.RESET) return 0
        // The level comes only from the first target that has a matching channel. Other targets
        // may hold different values.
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
        // While motion runs, pan/tilt only move the origin. Live is not written, no layers are
        // dropped and nothing is pushed.
        if (motionRunForTargets() != null && (role == ChannelRole.PAN || role == ChannelRole.TILT)) {
            updateMotionOrigin(
                if (role == ChannelRole.PAN) level else null,
                if (role == ChannelRole.TILT) level else null,
            )
            revision.intValue++
            return
        }
        // Drops the effect layers tied to this role before writing, so effects stop overriding the
        // value set by hand.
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
        // If no target had the channel, revision and colorIntensity stay as they were.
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
        val level = value.coerceIn(0, 255)
        // Stored before the target check, so a later applyColor uses this force even when there
        // are no targets yet.
        colorIntensity.intValue = level
        val targets = effectTargets()
        if (targets.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos para usar a intensidade.")
            return
        }
        // Both DIMMER and RITMO layers are released, since either would keep rewriting the dimmer.
        dropIdsFromLayers(targets.map { it.id }.toSet(), setOf(EffectLayer.DIMMER, EffectLayer.RITMO))
        val outs = mutableSetOf<Int>()
        var painted = 0
        for (fixture in targets) {
            val type = typeOf(fixture) ?: continue
            // Counts only fixtures where writeRole returns true for a DIMMER write.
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
}
