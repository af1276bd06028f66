/*
 * Palette tiles share one private Face, which clips a fill to a shape, rings it white when
 * selected, and labels it in ink that contrasts with the fill. ColorFace, GoboFace, EffectFace and
 * ClearFace each choose a fill, shape and optional inner drawing, then hand off to Face. GoboGlyph
 * fills one polygon per gobo part, scaled from the canvas centre. holdTap sends taps and holds to
 * ConsolePoolsPoolTileOnPress through State holders, so each press reads the latest callbacks.
 */
package com.telratro.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telratro.app.show.ColorSwatch
import com.telratro.app.show.EffectKind
import com.telratro.app.show.GoboMark

/** Tap runs [onClick]; a 1 s hold runs [onHold] (or [onClick] when there is none). */
@Composable
internal fun Modifier.holdTap(onClick: () -> Unit, onHold: (() -> Unit)?): Modifier {
    // pointerInput(Unit) below never restarts, so the callbacks are wrapped in updated State;
    // without this, a press would call the lambdas captured at first composition.
    val click = rememberUpdatedState(onClick)
    val hold = rememberUpdatedState(onHold)
    // The press handler receives the State holders, not their values, so it reads whatever onClick
    // and onHold are current when the press happens.
    return pointerInput(Unit) { detectTapGestures(onPress = ConsolePoolsPoolTileOnPress(hold, click)) }
}

/** One palette tile: lit with a white ring while [selected]. */
@Composable
private fun Face(
    label: String,
    face: Color,
    selected: Boolean,
    onClick: () -> Unit,
    size: Dp,
    onHold: (() -> Unit)?,
    shape: Shape = RoundedCornerShape(8.dp),
    content: @Composable () -> Unit = {},
) {
    // clip comes before background so the fill follows the shape; the border is 4 dp white when
    // selected and 1 dp Rule otherwise, drawn in the same shape.
    Box(
        Modifier.size(size).clip(shape).background(face)
            .border(if (selected) 4.dp else 1.dp, if (selected) white else Rule, shape)
            .holdTap(onClick, onHold)
            .semantics(mergeDescendants = true) {
                this.selected = selected
                role = Role.Button
                onClick { onClick(); true }
            },
        contentAlignment = Alignment.Center,
    ) {
        // content is drawn first, so the label Text sits on top of any glyph, pinned to the bottom
        // centre.
        content()
        Text(
            label, Modifier.align(Alignment.BottomCenter).padding(2.dp), color = face.inkOn(),
            fontSize = 11.sp, textAlign = TextAlign.Center, maxLines = 2, lineHeight = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/** Círculo de uma cor do catálogo. */
@Composable
fun ColorFace(swatch: ColorSwatch, selected: Boolean, onClick: () -> Unit, size: Dp, onHold: (() -> Unit)? = null) {
    // A colour tile is the swatch's RGB in a circle, labelled with its translated name.
    Face(I18n.t(swatch.name), Color(swatch.red, swatch.green, swatch.blue), selected, onClick, size, onHold, CircleShape)
}

/** Ladrilho de um gobo, com a sua figura. */
@Composable
fun GoboFace(name: String, mark: GoboMark, selected: Boolean, onClick: () -> Unit, size: Dp, onHold: (() -> Unit)? = null) {
    Face(I18n.t(name), panel, selected, onClick, size, onHold) {
        // The 18 dp bottom padding keeps the glyph clear of the label that Face pins to the bottom
        // edge.
        GoboGlyph(mark, Modifier.fillMaxSize().padding(start = 10.dp, end = 10.dp, top = 4.dp, bottom = 18.dp), white)
    }
}

/** Ladrilho de um efeito; aceso enquanto roda em toda a seleção. */
@Composable
fun EffectFace(kind: EffectKind, label: String, selected: Boolean, onClick: () -> Unit, size: Dp, onHold: (() -> Unit)? = null) {
    // RITMO effects get one fill and every other kind shares a second fill.
    Face(label, if (kind == EffectKind.RITMO) Color(0xFF4A2F6B) else Color(0xFF2F3F5A), selected, onClick, size, onHold)
}

/** O último ladrilho da fileira: limpa. */
@Composable
fun ClearFace(onClick: () -> Unit, size: Dp) {
    // The clear tile is never shown selected and has no hold action, so a hold falls back to
    // onClick.
    Face(I18n.t("Limpar"), black, false, onClick, size, null)
}

/** A figura do gobo, dos mesmos furos que o feixe do palco 3D desenha. */
@Composable
fun GoboGlyph(mark: GoboMark, modifier: Modifier, tint: Color) {
    Canvas(modifier) {
        // r is half the shorter side, so a unit coordinate lands r pixels from the centre; on a
        // 100×60 canvas, r = 30 and the centre is (50, 30), so the point (1, 0) draws at (80, 30).
        val r = size.minDimension / 2f
        val c = Offset(size.width / 2f, size.height / 2f)
        goboParts(mark).forEach { part ->
            val path = Path()
            // The first point starts the path and each later one adds an edge; close() joins the
            // last point back to the first, and every part is filled separately in the tint.
            part.forEachIndexed { i, (x, y) ->
                if (i == 0) path.moveTo(c.x + x * r, c.y + y * r) else path.lineTo(c.x + x * r, c.y + y * r)
            }
            path.close()
            drawPath(path, tint)
        }
    }
}
