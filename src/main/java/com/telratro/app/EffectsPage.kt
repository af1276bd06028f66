package com.telratro.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.telratro.app.show.EffectKind
import com.telratro.app.show.GradientDirection
import com.telratro.app.show.GradientSetup
import com.telratro.app.show.GradientType
import com.telratro.app.show.PresetKind
import com.telratro.app.show.ShowCatalog

/** Effects with a tile of their own; the random colour, gobo and prism ones sit in their palettes. */
private val EFFECT_TILES = EffectKind.entries - setOf(
    EffectKind.CORES_ALEATORIAS, EffectKind.GOBOS_ALEATORIOS, EffectKind.PRISMAS_ALEATORIOS,
)

/**
 * A paleta sobre a seleção: cores, gobos e efeitos (um toque aplica, segurar inspeciona), o
 * degradê, os presets por tipo, e os faders de velocidade, ritmo, intensidade e de canal. Ao lado,
 * quem está na cor, gobo ou efeito inspecionado.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EffectsPage(model: ShowViewModel) {
    val context = LocalContext.current
    val tile = if (LocalMetrics.current.phone) 56.dp else 72.dp
    val inspect = remember { mutableStateOf<PaletteInspect>(PaletteInspect.Color(ShowCatalog.colors.first().name)) }
    var gradient by remember { mutableStateOf(false) }
    var speed by remember { mutableIntStateOf(128) }
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.startEffect(EffectKind.RITMO)
        else model.status.value = I18n.t("Permita o microfone para o efeito Ritmo.")
    }
    // Tiles light from the live frame; revision tells this page when it changed.
    model.revision.intValue
    AdaptiveStack(gap = 16.dp) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(I18n.t("Cores"), color = white, fontSize = 16.sp)
            FlowRow(Modifier.testTag("colors"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                with(ColorEffectsFlowContent(ShowCatalog.colors, model, tile, inspect)) { invoke() }
            }
            Text(I18n.t("Gobo"), color = white, fontSize = 16.sp)
            FlowRow(Modifier.testTag("gobos"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                with(GoboEffectsFlowContent(model, tile, inspect)) { invoke() }
            }
            Text(I18n.t("Efeitos"), color = white, fontSize = 16.sp)
            FlowRow(Modifier.testTag("effects"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val running = model.effectsOnSelection()
                EFFECT_TILES.forEach { kind ->
                    EffectFace(kind, ShowCatalog.effectLabel(kind), kind in running, {
                        when {
                            kind == EffectKind.GRADIENTE -> gradient = true
                            kind == EffectKind.RITMO && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED -> mic.launch(Manifest.permission.RECORD_AUDIO)
                            else -> model.startEffect(kind)
                        }
                    }, tile, { inspect.value = PaletteInspect.Effect(kind) })
                }
                ClearFace(model::stopSelectedEffects, tile)
            }
            SquareKey(I18n.t("Limpar") + " " + I18n.t("Efeitos"), model::stopEffect)
            model.show.value.includedTypes().forEach { type ->
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(type.name, color = Cream, modifier = Modifier.width(140.dp))
                    PresetKind.entries.forEach { preset ->
                        SquareKey(ShowCatalog.presetLabel(preset), { model.applyPreset(type.id, preset) }, fontSize = 12.sp)
                    }
                }
            }
        }
        // At most its own part of the width: many channel faders scroll there, the palette keeps its room.
        Row(Modifier.widthIn(max = 480.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Fader(I18n.t("Velocidade"), speed, { speed = it; model.setEffectSpeed(it) })
            Fader(I18n.t("Sensibilidade"), model.rhythmSensitivity.intValue, model::setRhythmSensitivity)
            Fader(I18n.t("Intensidade"), model.colorIntensity.intValue, model::setColorIntensity)
            model.effectFaderChannels().forEach { channel ->
                Fader(channel.name, model.channelLevel(channel.role, channel.name), { model.setChannelLevel(channel.role, channel.name, it) })
            }
        }
        Inspect(model, inspect.value)
    }
    if (gradient) GradientDialog(model) { gradient = false }
}

/** Who holds the inspected colour, gobo or effect; each can be taken out. */
@Composable
private fun Inspect(model: ShowViewModel, target: PaletteInspect) {
    val (title, fixtures) = when (target) {
        is PaletteInspect.Color -> I18n.t(target.name) to model.fixturesInColor(target.name)
        is PaletteInspect.Gobo -> I18n.t(target.name) to model.fixturesInGobo(target.name)
        is PaletteInspect.Effect -> ShowCatalog.effectLabel(target.kind) to model.fixturesInEffect(target.kind)
    }
    Column(Modifier.width(220.dp).testTag("inspect").verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = white, fontSize = 16.sp)
        fixtures.forEach { fixture ->
            Row(Modifier.testTag("held:${fixture.id}"), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(fixture.name, color = white, modifier = Modifier.width(110.dp), fontSize = 13.sp)
                SquareKey(I18n.t("Remover"), {
                    when (target) {
                        is PaletteInspect.Color -> model.removeFromColor(target.name, fixture.id)
                        is PaletteInspect.Gobo -> model.removeFromGobo(target.name, fixture.id)
                        is PaletteInspect.Effect -> model.removeFromEffect(target.kind, fixture.id)
                    }
                }, fontSize = 12.sp)
            }
        }
    }
}

/** The gradient: start and end colours, direction and spread, then it runs on the selection. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GradientDialog(model: ShowViewModel, onClose: () -> Unit) {
    val colors = ShowCatalog.colors
    val start: MutableState<com.telratro.app.show.ColorSwatch> = remember { mutableStateOf(model.gradient.value?.start ?: colors[2]) }
    val end: MutableState<com.telratro.app.show.ColorSwatch> = remember { mutableStateOf(model.gradient.value?.end ?: colors[8]) }
    var direction by remember { mutableStateOf(model.gradient.value?.direction ?: GradientDirection.DIREITA) }
    var type by remember { mutableStateOf(model.gradient.value?.type ?: GradientType.INTERCALAR) }
    ConsoleDialog(onClose, Modifier.testTag("gradient")) {
        Text(I18n.t("Cor inicial"), color = white)
        FlowRow(Modifier.testTag("start"), horizontalArrangement = Arrangement.spacedBy(4.dp)) { GradientStartRowContent(colors, start)(this) }
        Text(I18n.t("Cor final"), color = white)
        FlowRow(Modifier.testTag("end"), horizontalArrangement = Arrangement.spacedBy(4.dp)) { GradientEndRowContent(colors, end)(this) }
        Text(I18n.t("Direção"), color = white)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            GradientDirection.entries.forEach { item ->
                val label = when (item) {
                    GradientDirection.ESQUERDA -> "Esquerda"
                    GradientDirection.DIREITA -> "Direita"
                    GradientDirection.VAI_VOLTA -> "Vai e volta"
                }
                SquareKey(I18n.t(label), { direction = item }, active = item == direction)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            GradientType.entries.forEach { item ->
                val label = when (item) {
                    GradientType.INTERCALAR -> "Intercalar"
                    GradientType.EXPANDIR -> "Expandir"
                    GradientType.COMPRIMIR -> "Comprimir"
                    GradientType.ALTERNAR -> "Alternar"
                }
                SquareKey(I18n.t(label), { type = item }, active = item == type)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SquareKey(I18n.t("Cancelar"), onClose)
            SquareKey(I18n.t("Iniciar"), {
                model.startGradient(GradientSetup(start.value, end.value, direction, type))
                onClose()
            }, color = red)
        }
    }
}
