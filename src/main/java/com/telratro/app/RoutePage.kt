/*
 * Builds a route editor that pairs show fixtures with house fixtures on two zoomable plans shown
 * side by side. RoutePage takes the pending links as a draft list from the model, indexes it both
 * ways, and keeps one selection per plan plus an anchor naming the plan tapped first. A tap on the
 * other plan while an unlinked fixture is anchored there calls linkRoute. Each PlanoBoard places
 * its tiles through mapPlot and viewPoint under its own pinch zoom and pan, and reports the root
 * position of its selected tile so RoutePage can draw a line between a linked pair.
 */
package com.telratro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telratro.app.show.Fixture
import com.telratro.app.show.GoboMark
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowFile
import kotlin.math.roundToInt

/**
 * Route editor screen; taps on either plan go through the two onTap lambdas below, which decide
 * between selecting, linking and locating, and the bottom row calls the model's unlink, cancel and
 * save actions.
 */
@Composable
fun RoutePage(model: ShowViewModel) {
    val show = model.show.value
    val draft = model.routeDraft.value
    // Both maps are rebuilt only when the draft list changes; if the draft holds the same id
    // twice, associate keeps the last entry.
    val toHouse = remember(draft) { draft.associate { it.showFixtureId to it.houseFixtureId } }
    val toShow = remember(draft) { draft.associate { it.houseFixtureId to it.showFixtureId } }
    var left by remember { mutableStateOf<String?>(null) }
    var right by remember { mutableStateOf<String?>(null) }
    // Holds "show" or "house" for the plan whose unlinked fixture was tapped last, or null; a link
    // is made only when the next tap lands on the other plan.
    var anchor by remember { mutableStateOf<String?>(null) }
    // Root-space centres of the selected tiles, reported by each PlanoBoard and set back to null
    // when its selection clears.
    var leftPoint by remember { mutableStateOf<Offset?>(null) }
    var rightPoint by remember { mutableStateOf<Offset?>(null) }
    var origin by remember { mutableStateOf(Offset.Zero) }
    // True only when both plans have a selection and the draft maps the show selection to exactly
    // the house selection; it gates the connecting line and the unlink key.
    val linked = left != null && right != null && toHouse[left] == right

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            Modifier.weight(1f).fillMaxWidth().onGloballyPositioned {
                // Root position of the plan area, subtracted from the root-space tile centres so
                // the line is drawn in this Box's own coordinates.
                origin = it.positionInRoot()
            },
            contentAlignment = Alignment.TopStart
        ) {
            AdaptiveStack(Modifier.fillMaxSize(), gap = 8.dp) {
                PlanoBoard(
                    I18n.t("Show"), show.fixtures, left,
                    model::fixtureFace,
                    { model.fixtureGobo(it) },
                    { leftPoint = it },
                    { left = null; anchor = null },
                    { id ->
                        val linkedHouse = toHouse[id]
                        // Read before any assignment below, so it is the house fixture selected
                        // before this tap.
                        val lockedHouse = right
                        // An already-linked show fixture selects its whole pair and clears any
                        // pending anchor instead of relinking.
                        if (linkedHouse != null) {
                            left = id
                            right = linkedHouse
                            model.holdHouse(linkedHouse)
                            anchor = null
                        } else if (anchor == "house" && lockedHouse != null &&
                            toShow[lockedHouse] == null
                        ) {
                            // Links only when the house plan was tapped first and its fixture has
                            // no show fixture yet; the house selection stays, so the new pair is
                            // shown at once.
                            model.linkRoute(id, lockedHouse)
                            left = id
                            model.holdHouse(lockedHouse)
                            anchor = null
                        } else {
                            // Otherwise this show fixture becomes the new anchor and the house
                            // selection is dropped.
                            left = id
                            right = null
                            anchor = "show"
                        }
                    },
                    Modifier.weight(1f).fillMaxSize()
                )
                // The house plan passes an empty onEmpty, so tapping blank space here keeps both
                // selections, unlike the show plan.
                PlanoBoard(
                    I18n.t("Mapa local"), show.houseFixtures, right,
                    model::structureFace,
                    { model.structureGobo(it) },
                    { rightPoint = it },
                    { },
                    { id ->
                        val linkedShow = toShow[id]
                        val lockedShow = left
                        if (linkedShow != null) {
                            // A second tap on the pair that is already selected calls locateHouse
                            // instead of selecting it again.
                            if (right == id && left == linkedShow) model.locateHouse(id)
                            else {
                                right = id
                                left = linkedShow
                                model.holdHouse(id)
                                anchor = null
                            }
                        } else if (anchor == "show" && lockedShow != null &&
                            toHouse[lockedShow] == null
                        ) {
                            // Mirror of the show-side rule: links only when the show plan was
                            // tapped first and that show fixture is still unlinked.
                            model.linkRoute(lockedShow, id)
                            right = id
                            model.holdHouse(id)
                            anchor = null
                        } else {
                            // An unlinked house fixture clears the show selection, calls
                            // locateHouse and becomes the anchor.
                            right = id
                            left = null
                            model.locateHouse(id)
                            anchor = "house"
                        }
                    },
                    Modifier.weight(1f).fillMaxSize()
                )
            }
            leftPoint?.let { a ->
                rightPoint?.let { b ->
                    if (linked) Canvas(Modifier.fillMaxSize()) {
                        // Both points are in root coordinates; subtracting origin puts them in the
                        // Canvas, which fills the same Box.
                        drawLine(red, a - origin, b - origin, 3.dp.toPx(), StrokeCap.Round)
                    }
                }
            }
        }
        val actionW = if (LocalPhone.current) 96.dp else actionKeyWidth
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SquareKey(I18n.t("Desvincular"), {
                val id = left ?: return@SquareKey
                // Unlinking works from the show selection only, and does nothing if that fixture
                // has no link in the draft.
                if (toHouse[id] == null) return@SquareKey
                model.unlinkRoute(id)
            }, Modifier.width(actionW).height(56.dp), fontSize = 16.sp, active = linked)
            Box(Modifier.weight(1f))
            SquareKey(I18n.t("Cancelar"), { model.cancelRoute() }, Modifier.width(actionW).height(56.dp), fontSize = 16.sp)
            SquareKey(I18n.t("Salvar"), { model.saveRoute() }, Modifier.width(actionW).height(56.dp), color = red, fontSize = 16.sp)
        }
    }
}

/**
 * One zoomable plan of fixtures; it owns its zoom and pan, refits them when its size or fixture
 * ids change, and calls back with the selected tile's root centre, taps on tiles and taps on empty
 * space.
 */
@Composable
private fun PlanoBoard(
    title: String,
    fixtures: List<Fixture>,
    selected: String?,
    color: (Fixture) -> Color,
    gobo: (Fixture) -> GoboMark?,
    onSelectedPoint: (Offset?) -> Unit,
    onEmpty: () -> Unit,
    onTap: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val tilePx = with(LocalDensity.current) { MAP_TILE.toPx() }
    val zoomState = remember { mutableFloatStateOf(1f) }
    val panState = remember { mutableStateOf(Offset.Zero) }
    val zoom by zoomState
    val pan by panState
    // The pointer handlers are keyed on Unit, fixtures or fixture.id and are not restarted when
    // the callbacks change, so they call these updated wrappers to reach the latest lambdas.
    val latestTap by rememberUpdatedState(onTap)
    val latestPoint by rememberUpdatedState(onSelectedPoint)
    val latestEmpty = rememberUpdatedState(onEmpty)
    // A tile reports its centre only while it is selected, so when the selection clears this sends
    // null so the line is hidden.
    LaunchedEffect(selected) {
        if (selected == null) latestPoint(null)
    }
    BoxWithConstraints(
        modifier.clip(RoundedCornerShape(12.dp)).background(black).padding(14.dp)
            .pointerInput(Unit) {
                // Two fingers pinch and pan the plan; one finger is left to the tiles.
                awaitEachGesture { planoBoardPinchPan(zoomState, panState) }
            }
    ) {
        // Kept at 1 or more so a zero-sized board never hands a zero extent to mapPlot or the
        // camera fit.
        val w = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val h = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        val plotBox = mapPlot(w, h, fixtures.map { it.x }, fixtures.map { it.y }, tilePx)
        val fixtureIds = fixtures.map { it.id }
        // Refits when the board size or the list of fixture ids changes, not when only a fixture's
        // colour or position changes.
        LaunchedEffect(w, h, fixtureIds) {
            planoBoardFitCamera(fixtures, w, h, tilePx, plotBox, zoomState, panState)
        }
        val currentZoom by rememberUpdatedState(zoom)
        val currentPan by rememberUpdatedState(pan)
        // Catches taps on blank space; it is composed before the tiles, so a tap on a tile goes to
        // that tile and not to this layer.
        Box(
            Modifier.fillMaxSize().pointerInput(fixtures) { planoBoardEmptyTapHandler(latestEmpty) }
        )
        fixtures.forEach { fixture ->
            val active = fixture.id == selected
            val tileColor = color(fixture)
            val tileGobo = gobo(fixture)
            // Tile centre in board pixels after zoom and pan; the tile is offset by half its
            // scaled side so this point is its middle.
            val center = viewPoint(
                plotBox, w, h, currentZoom, currentPan, fixture.x, fixture.y
            )
            val side = tilePx * currentZoom
            val tileLeft = center.x - side / 2f
            val tileTop = center.y - side / 2f
            FixtureTile(
                fixture, tileColor, tileGobo, active,
                Modifier.offset {
                    IntOffset(tileLeft.roundToInt(), tileTop.roundToInt())
                }.size(MAP_TILE * currentZoom).onGloballyPositioned {
                    // Compared with the selected value from this composition, so only the tile
                    // selected at the time of that composition reports its centre after each
                    // layout pass.
                    if (fixture.id == selected) {
                        val p = it.positionInRoot()
                        latestPoint(Offset(p.x + it.size.width / 2f, p.y + it.size.height / 2f))
                    }
                }.pointerInput(fixture.id) { detectTapGestures { latestTap(fixture.id) } },
            )
        }
        // Top-left key that refits the camera to all fixtures; its canvas draws a ring with a
        // centre dot.
        Box(
            Modifier.align(Alignment.TopStart).padding(8.dp).size(56.dp).backlitGray()
                .border(1.dp, white, RoundedCornerShape(2.dp)).clickable {
                    planoBoardFitCamera(fixtures, w, h, tilePx, plotBox, zoomState, panState)
                },
            contentAlignment = Alignment.Center
        ) {
            Canvas(Modifier.size(30.dp)) {
                val radius = size.minDimension / 2f
                drawCircle(white, radius * 0.72f, style = Stroke(1.6f))
                drawCircle(white, radius * 0.12f)
            }
        }
        Text(title, Modifier.align(Alignment.TopEnd).padding(8.dp), color = white, fontSize = 13.sp)
    }
}

/** A fixture's tile on a plan: its colour, its gobo's figure, and its output, address and name. */
@Composable
internal fun FixtureTile(fixture: Fixture, tileColor: Color, tileGobo: GoboMark?, active: Boolean, modifier: Modifier) {
    val tileShape = RoundedCornerShape(12.dp)
    Box(
        modifier.clip(tileShape).background(tileColor)
            .border(if (active) 4.dp else 1.dp, if (active) green else red, tileShape),
        contentAlignment = Alignment.Center
    ) {
        // ABERTO draws no figure; the 20dp bottom padding keeps the glyph clear of the label
        // strip.
        if (tileGobo != null && tileGobo != GoboMark.ABERTO) {
            GoboGlyph(
                tileGobo,
                Modifier.fillMaxSize().padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 20.dp),
                tileColor.inkOn()
            )
        }
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Color(0xE6000000))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    I18n.t(
                        "%s.%s", fixture.output + 1, ShowCatalog.dmx3(fixture.address)
                    ),
                    Modifier.fillMaxWidth(),
                    color = white,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    lineHeight = 13.sp,
                    maxLines = 1
                )
                Text(
                    fixture.name,
                    Modifier.fillMaxWidth(),
                    color = white,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Maps plan coordinates to board pixels: mapPlot places the point, zoom scales it about the board
 * centre, then pan shifts it. With w 400, h 300, base (300, 150), zoom 2 and pan (10, 0), x is 200
 * + 100 × 2 + 10 = 410 and y stays 150.
 */
internal fun viewPoint(
    plotBox: MapPlot,
    w: Float,
    h: Float,
    zoom: Float,
    pan: Offset,
    x: Float,
    y: Float
): Offset {
    val base = plotBox.point(x, y)
    return Offset(
        w / 2f + (base.x - w / 2f) * zoom + pan.x,
        h / 2f + (base.y - h / 2f) * zoom + pan.y
    )
}
