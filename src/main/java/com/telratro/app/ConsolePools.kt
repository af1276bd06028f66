package com.telratro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telratro.app.show.GROUP_SLOTS
import kotlin.math.roundToInt

/**
 * One tile of a pool grid: a tap runs [onClick], a 1 s hold runs [onHold]. [index] and [cols]
 * place it in its row, so the row's tiles share its width evenly.
 */
@Composable
fun PoolTile(
    onHold: () -> Unit,
    color: Color,
    selected: Boolean,
    elevation: Dp,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
    index: Int,
    cols: Int,
) {
    val shape = RoundedCornerShape(6.dp)
    Box(
        Modifier.fillMaxWidth(1f / (cols - index % cols)).height(64.dp).padding(3.dp)
            .shadow(elevation, shape).clip(shape).background(color)
            .border(if (selected) 3.dp else 1.dp, if (selected) white else Rule, shape)
            .holdTap(onClick, onHold),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** [PoolTile] in its compiled form, run with an explicit composer as [PoolTileCall] does. */
@Suppress("UNCHECKED_CAST")
fun poolTile(
    onHold: () -> Unit,
    color: Color,
    selected: Boolean,
    elevation: Dp,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
    index: Int,
    cols: Int,
    composer: Composer,
    changed: Int,
) {
    val tile: @Composable () -> Unit = { PoolTile(onHold, color, selected, elevation, onClick, content, index, cols) }
    (tile as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * A grid of [count] pool tiles, [cols] a row. [label] names a tile, [filled] tells a stored slot
 * from an empty one, [lit] marks the slots that match the stage now.
 */
@Composable
fun ConsolePools(
    count: Int,
    cols: Int,
    label: (Int) -> String,
    filled: (Int) -> Boolean,
    lit: (Int) -> Boolean,
    onClick: (Int) -> Unit,
    onHold: (Int) -> Unit,
) {
    Column {
        for (row in 0 until (count + cols - 1) / cols) {
            Row(Modifier.fillMaxWidth()) {
                for (index in row * cols until minOf(count, row * cols + cols)) {
                    val stored = filled(index)
                    PoolTileCall(
                        { onHold(index) }, if (stored) Color(0xFF2D4A66) else panel, lit(index),
                        if (stored) 3.dp else 0.dp, { onClick(index) },
                        {
                            Text(label(index), color = if (stored) white else Rule, fontSize = 12.sp,
                                textAlign = TextAlign.Center, maxLines = 2)
                        },
                        index, cols,
                    )(currentComposer, 0)
                }
            }
        }
    }
}

/**
 * Vertical fader 0..255: dragging up raises it by the whole range over [travel].
 */
@Composable
fun Fader(label: String, value: Int, onChange: (Int) -> Unit, travel: Dp = 96.dp) {
    val change = rememberUpdatedState(onChange)
    // The knob's own position, so quick drags add up before the new level comes back; a level
    // set from elsewhere moves it.
    val position = remember { mutableFloatStateOf(value.toFloat()) }
    LaunchedEffect(value) { if (position.floatValue.roundToInt() != value) position.floatValue = value.toFloat() }
    val drag = rememberUpdatedState<((Float, Float) -> Unit)?> { dragPx, travelPx ->
        val before = position.floatValue.roundToInt()
        position.floatValue = (position.floatValue - dragPx / travelPx * 255f).coerceIn(0f, 255f)
        val after = position.floatValue.roundToInt()
        if (after != before) change.value(after)
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = white, fontSize = 12.sp, maxLines = 1)
        Box(
            Modifier.testTag("fader:$label").width(44.dp).height(travel + 16.dp).recessed()
                .pointerInput(travel) { detectFaderScaleDrag(travel, drag) },
        ) {
            Box(
                Modifier.offset(y = travel * (1f - value / 255f)).padding(horizontal = 4.dp).size(36.dp, 16.dp)
                    .backlitRed(),
            )
        }
        Text("$value", color = white, fontSize = 12.sp)
    }
}

/**
 * The dock under every page that works on the selection: the group bar and the master keys
 * (blackout, master, smoke and strobe levels, and a smoke key that fogs at full while held).
 */
@Composable
fun ConsoleDock(model: ShowViewModel) {
    val groupName = remember { mutableStateOf("") }
    val naming = remember { mutableIntStateOf(-1) }
    val groups = model.show.value.groups
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        SquareKey(I18n.t("Apagão"), { model.setBlackout(!model.blackout.value) }, Modifier.size(88.dp, 48.dp),
            color = red, active = model.blackout.value)
        // Fogs at full while held, then back to the fader's level.
        val smokeLevel = remember { mutableIntStateOf(0) }
        HoldKey(I18n.t("Fumaça"), {
            smokeLevel.intValue = model.smoke.intValue
            model.setSmoke(255)
        }, { model.setSmoke(smokeLevel.intValue) })
        Fader(I18n.t("Geral"), model.master.intValue, model::setMaster)
        Fader(I18n.t("Fumaça"), model.smoke.intValue, model::setSmoke)
        Fader(I18n.t("Strobo"), model.strobe.intValue, model::setStrobe)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(I18n.t("Grupos"), color = white, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (index in 0 until GROUP_SLOTS) {
                    val slot = groups.getOrNull(index)
                    val handler = GroupBarTapHandler(slot, index, model, groupName, naming)
                    Box(
                        Modifier.size(72.dp, 48.dp).then(if (slot != null) Modifier.backlitGray() else Modifier.recessed())
                            .pointerInput(slot, index) { detectTapGestures(onPress = { with(handler) { invoke(it) } }) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(slot?.name ?: I18n.t("Grupo %s", "%02d".format(index + 1)),
                            color = if (slot != null) white else Rule, fontSize = 11.sp, maxLines = 2, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
    if (naming.intValue >= 0) GroupDialog(model, naming.intValue, groupName) { naming.intValue = -1 }
}

/** A key that acts while it is held: [press] on touch, [release] when the finger lifts. */
@Composable
fun HoldKey(label: String, press: () -> Unit, release: () -> Unit) {
    val handler = HoldKeyPressHandler(rememberUpdatedState(press), rememberUpdatedState(release))
    Box(
        Modifier.size(88.dp, 48.dp).backlitGray().testTag("hold:$label")
            .pointerInput(Unit) { detectTapGestures(onPress = { with(handler) { invoke(it) } }) },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = white, fontSize = 14.sp)
    }
}

/** Store the selection in a group slot, rename it, take a fixture out or delete the group. */
@Composable
private fun GroupDialog(model: ShowViewModel, index: Int, name: MutableState<String>, onClose: () -> Unit) {
    val group = model.show.value.groups.getOrNull(index)
    val confirm = remember { mutableStateOf(false) }
    ConsoleDialog(onClose, Modifier.testTag("group")) {
        Text(I18n.t("Grupo %s", "%02d".format(index + 1)), color = white, fontSize = 18.sp)
        ConsoleField(I18n.t("Nome"), name.value, { name.value = it })
        MemberRows(model, group?.fixtureIds) { model.removeFromGroup(index, it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SquareKey(I18n.t("Cancelar"), onClose)
            if (group != null) SquareKey(I18n.t("Excluir"), { confirm.value = true })
            SquareKey(I18n.t("Salvar"), {
                if (model.saveGroup(index, name.value, model.selected.value)) onClose()
            }, color = red)
        }
    }
    if (confirm.value) ConfirmDialog(I18n.t("Excluir este grupo?"), I18n.t("Excluir"), {
        model.deleteGroup(index)
        onClose()
    }) { confirm.value = false }
}
