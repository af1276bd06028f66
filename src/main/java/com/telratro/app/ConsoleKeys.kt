package com.telratro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/* Cores da mesa. */
val black = Color(0xFF000000)
val white = Color(0xFFF2F2F2)
val panel = Color(0xFF1C1C1C)
val red = Color(0xFFD8262E)
val green = Color(0xFF3FAE49)
private val keyGray = Color(0xFF3A3A3A)
private val keyGrayLow = Color(0xFF262626)
private val keyRedLow = Color(0xFF7A1016)

/** Largura das teclas de ação no tablet. */
val actionKeyWidth = 132.dp

private val keyShape = RoundedCornerShape(6.dp)

/** Tecla iluminada por trás: cinza apagada. */
fun Modifier.backlitGray(): Modifier =
    clip(keyShape).background(Brush.verticalGradient(listOf(keyGray, keyGrayLow))).border(1.dp, Rule, keyShape)

/** Tecla iluminada por trás: vermelha (armada, marcada ou escolhida). */
fun Modifier.backlitRed(): Modifier =
    clip(keyShape).background(Brush.verticalGradient(listOf(red, keyRedLow))).border(1.dp, white, keyShape)

/** Alojamento rebaixado de uma coluna. */
fun Modifier.recessed(): Modifier =
    clip(RoundedCornerShape(8.dp)).background(Recess).border(1.dp, Rule, RoundedCornerShape(8.dp))

/** Tinta legível sobre esta cor. */
fun Color.inkOn(): Color = if (luminance() > 0.45f) black else white

/** Tecla quadrada com rótulo; [active] acende, [color] é a face. */
@Composable
fun SquareKey(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = keyGray,
    fontSize: TextUnit = 14.sp,
    active: Boolean = false,
    enabled: Boolean = true,
) {
    val face = if (active) green else color
    Box(
        modifier.alpha(if (enabled) 1f else 0.4f).clip(keyShape).background(face)
            .border(if (active) 2.dp else 1.dp, if (active) white else Rule, keyShape)
            .clickable(enabled = enabled, onClick = onClick).semantics { selected = active }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = face.inkOn(), fontSize = fontSize, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
    }
}

/** Tecla do rodapé de um diálogo: [lit] a destaca, [enabled] a deixa tocar. */
@Composable
fun FooterKey(
    label: String,
    lit: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    height: Dp,
    fontSize: TextUnit,
    enabled: Boolean = true,
) {
    SquareKey(label, onClick, modifier.heightIn(min = height),
        color = if (lit) red else keyGray, fontSize = fontSize, enabled = enabled)
}

/** Campo de texto de uma linha com rótulo. */
@Composable
fun ConsoleField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    number: Boolean = false,
) {
    Column(modifier.testTag("field:$label"), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = white, fontSize = 12.sp)
        BasicTextField(
            value, onChange, singleLine = true,
            textStyle = TextStyle(color = white, fontSize = 16.sp),
            cursorBrush = SolidColor(white),
            keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
            modifier = Modifier.widthIn(min = 96.dp).background(Recess, keyShape).border(1.dp, Rule, keyShape)
                .padding(8.dp),
        )
    }
}

/**
 * A panel over the console that takes the keyboard (a focusable popup: a text field inside a
 * platform Dialog never lets the Robolectric host go idle). A tap outside dismisses it.
 */
@Composable
fun ConsoleDialog(onDismiss: () -> Unit, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Popup(alignment = Alignment.Center, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Column(
            modifier.widthIn(max = 720.dp).background(panel).border(1.dp, Rule).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** The fixtures stored in a slot (group, position, pad), each with a key that takes it out. */
@Composable
fun MemberRows(model: ShowViewModel, ids: Collection<String>?, onRemove: (String) -> Unit) {
    ids?.forEach { id ->
        val fixture = model.show.value.fixtures.firstOrNull { it.id == id } ?: return@forEach
        Row(Modifier.testTag("member:$id"), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(fixture.name, color = white, modifier = Modifier.widthIn(min = 160.dp))
            SquareKey(I18n.t("Remover"), { onRemove(id) })
        }
    }
}

/** Pergunta com confirmar e cancelar. */
@Composable
fun ConfirmDialog(text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    ConsoleDialog(onDismiss, Modifier.testTag("confirm")) {
        Text(text, color = white, fontSize = 16.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SquareKey(I18n.t("Cancelar"), onDismiss)
            SquareKey(confirm, { onDismiss(); onConfirm() }, color = red)
        }
    }
}
