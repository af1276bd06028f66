/*
 * Draws the visible fixtures either as a flat plan of tiles (FlatMap) or as a 3D stage
 * (StageMap3D), chosen by model.mapFlat, under a row of fit and type-filter keys. A side column
 * holds the pan/tilt stick and the stored positions. One MapCamera per page keeps separate framing
 * for each mode. A single pointer handler feeds zoomPanGesture, and fitCameraToPlot refits the
 * camera when the mode, size, fit request or fixture count changes. 3D editing works around a
 * snapshot: EDIT stores the selected fixtures' layouts, every pose change made while it exists is
 * sent with persist false, CANCEL restores it and SAVE persists the show. Pan and tilt levels are
 * held at page level and shared by the stick and the plan tiles.
 */
package com.telratro.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telratro.app.show.FixtureKind
import com.telratro.app.show.POSITION_SLOTS
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/** The camera of the map: the flat plan's zoom and pan, and the 3D orbit. */
private class MapCamera {
    /**
     * zoom and pan serve only FlatMap, while the 3D view reads yaw, pitch, zoom3 and pan3.
     * Switching modes therefore keeps each view's framing.
     */
    val zoom = mutableFloatStateOf(1f)
    val pan = mutableStateOf(Offset.Zero)
    val yaw = mutableFloatStateOf(0f)
    val pitch = mutableFloatStateOf(0f)
    val zoom3 = mutableFloatStateOf(1f)
    val pan3 = mutableStateOf(Offset.Zero)
}

/**
 * Gives each glyph the translated label used on its key.
 */
private fun glyphLabel(glyph: MapGlyph): String = when (glyph) {
    MapGlyph.CENTER -> I18n.t("Centralizar")
    MapGlyph.EDIT -> I18n.t("Editar")
    MapGlyph.LIFT -> I18n.t("Mover para Cima/Baixo")
    MapGlyph.SLIDE -> I18n.t("Mover Esquerda/Direita")
    MapGlyph.WALK -> I18n.t("Mover Frente/Trás")
    MapGlyph.YAW -> I18n.t("Girar Esquerda/Direita")
    MapGlyph.DEPTH -> I18n.t("Inclinar Frente/Trás")
    MapGlyph.MOUNT -> I18n.t("Piso/Teto")
    MapGlyph.RESET -> I18n.t("Reiniciar")
    MapGlyph.CANCEL -> I18n.t("Cancelar")
    MapGlyph.SAVE -> I18n.t("Salvar")
}

/** The hand each pose glyph puts on the stage. */
private val GLYPH_HANDS = mapOf(
    MapGlyph.LIFT to StageHand.MOVER,
    MapGlyph.SLIDE to StageHand.ANDAR_X,
    MapGlyph.WALK to StageHand.ANDAR_Y,
    MapGlyph.YAW to StageHand.GIRAR,
    MapGlyph.DEPTH to StageHand.ANGULAR,
)

/**
 * O mapa do palco: em planta (LAYOUT) ou em perspectiva (STAGE), conforme [ShowViewModel.mapFlat].
 * Ao lado, o stick de pan/tilt e as posições.
 */
@Composable
fun MapPage(model: ShowViewModel) {
    // True shows the flat plan; false shows the 3D stage and its tools.
    val plano = model.mapFlat.value
    val show = model.show.value
    val camera = remember { MapCamera() }
    // The hand starts as NENHUM, under which the step keys do nothing.
    val hand = remember { mutableStateOf(StageHand.NENHUM) }
    // The layout held when editing began; CANCEL goes back to it.
    var backup by remember { mutableStateOf<Map<String, FixtureLayout>?>(null) }
    // Both levels start at 127 and are reloaded from the selection whenever it changes.
    val panLevel = remember { mutableIntStateOf(127) }
    val tiltLevel = remember { mutableIntStateOf(127) }
    // This counter only grows. The CENTER key bumps it, and because it is a key of the fit effect,
    // every press refits even when nothing else changed.
    var fitRequest by remember { mutableIntStateOf(0) }
    val phone = LocalPhone.current
    AdaptiveStack(Modifier.fillMaxSize(), gap = 12.dp) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SquareKey(glyphLabel(MapGlyph.CENTER), { fitRequest++ })
                // There is one key per included type. A type's key is active when the filter
                // equals its id.
                show.includedTypes().forEach { type ->
                    SquareKey(type.name, { model.toggleTypeFilter(type.id) }, active = model.typeFilter.value == type.id)
                }
            }
            // The edit tools exist only in the 3D view.
            if (!plano) StageTools(model, hand, backup) { backup = it }
            val slopPx = LocalViewConfiguration.current.touchSlop
            val tilePx = with(LocalDensity.current) { MAP_TILE.toPx() }
            // The pointer handler below is keyed on Unit and never restarts. It reads the current
            // mode through this state, not the value captured when it started.
            val planoNow = rememberUpdatedState(plano)
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp)).background(black)
                    .testTag("map")
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // One handler receives the mode and the camera states, so the same
                            // gesture code serves both views.
                            zoomPanGesture(planoNow, camera.zoom, camera.pan, camera.zoom3, camera.zoom3,
                                camera.yaw, camera.yaw, camera.pitch, camera.pitch)
                        }
                    },
            ) {
                // Width and height are held at 1 px or more before they reach mapPlot and the
                // camera fit.
                val w = constraints.maxWidth.toFloat().coerceAtLeast(1f)
                val h = constraints.maxHeight.toFloat().coerceAtLeast(1f)
                val visible = show.visibleFixtures(model.typeFilter.value)
                // The plot is computed from the visible fixtures' positions and the tile size in
                // pixels.
                val plot = mapPlot(w, h, visible.map { it.x }, visible.map { it.y }, tilePx)
                // The camera refits on a mode switch, a resize, a CENTER press or a change in
                // fixture count. The type filter is passed as state, not as a key, so changing
                // only the filter does not refit.
                LaunchedEffect(plano, w, h, fitRequest, show.fixtures.size) {
                    fitCameraToPlot(plano, show, w, h, tilePx, plot, model.typeFilter, camera.zoom, camera.pan,
                        camera.yaw, camera.pitch, camera.zoom3, camera.pan3)
                }
                if (plano) {
                    FlatMap(model, camera, plot, w, h, tilePx, slopPx, panLevel, tiltLevel)
                } else {
                    // Fixtures whose type is unknown are drawn as PAR.
                    val kinds = show.types.associate { it.id to it.kind }
                    // Selection, locate, poses, the follow spot and floor edits all go back to the
                    // model. onPose persists only while no edit snapshot is held. frame carries
                    // revision, so live output changes reach the 3D view.
                    StageMap3D(
                        fixtures = visible,
                        typeKind = { kinds[it.typeId] ?: FixtureKind.PAR },
                        colorOf = model::fixtureFace,
                        goboOf = model::fixtureGobo,
                        selected = model.selected.value,
                        located = model.located.value,
                        yaw = camera.yaw.floatValue,
                        pitch = camera.pitch.floatValue,
                        zoom = camera.zoom3.floatValue,
                        pan = camera.pan3.value,
                        aims = visible.mapNotNull { f -> model.fixtureAim(f)?.let { f.id to it } }.toMap(),
                        frame = model.revision.intValue,
                        hand = hand.value,
                        onToggle = model::toggleSelected,
                        onLocate = model::toggleLocate,
                        onClear = { model.selected.value = emptySet() },
                        onPose = { poses -> model.poseFixtures(poses, persist = backup == null) },
                        follow = model.followSpot.value,
                        onFollow = model::dragFollow,
                        onFollowEnd = model::releaseFollow,
                        floorMinX = show.floorMinX,
                        floorMinY = show.floorMinY,
                        floorMaxX = show.floorMaxX,
                        floorMaxY = show.floorMaxY,
                        onFloor = { a, b, c, d -> model.setFloor(a, b, c, d) },
                        onFloorEnd = model::commitFloor,
                    )
                }
            }
        }
        // On a phone the column shares space by weight; otherwise it is a fixed 340 dp wide. It
        // scrolls vertically in both cases.
        Column(
            (if (phone) Modifier.weight(0.8f) else Modifier.width(340.dp)).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PanTiltStick(model, panLevel, tiltLevel)
            PositionPool(model)
        }
    }
}

/** The plan: a tile per shown fixture, the rubber band on empty floor. */
@Composable
private fun FlatMap(
    model: ShowViewModel,
    camera: MapCamera,
    plot: MapPlot,
    w: Float,
    h: Float,
    tilePx: Float,
    slop: Float,
    panLevel: MutableIntState,
    tiltLevel: MutableIntState,
) {
    val show = model.show.value
    val fixtures = show.visibleFixtures(model.typeFilter.value)
    // Holds the rubber band rectangle in pixels while empty floor is dragged. It is drawn last,
    // over the tiles.
    val band = remember { mutableStateOf<Rect?>(null) }
    // Reading revision ties this plan to live output changes, so tile faces and gobos redraw.
    model.revision.intValue
    // The floor box comes before the tiles, so the tiles sit above it and get first chance at
    // touches on them. Its gesture restarts when the fixture list or the plot changes.
    Box(
        Modifier.fillMaxSize().testTag("floor").pointerInput(fixtures, plot) {
            layoutPageDragGesture(slop, model, fixtures, band, camera.zoom, camera.pan, plot, tilePx, w, h)
        }
    )
    fixtures.forEach { fixture ->
        key(fixture.id) {
            // viewPoint turns the fixture's stage position into a screen point using the plot, the
            // view size and the flat camera.
            val center = viewPoint(plot, w, h, camera.zoom.floatValue, camera.pan.value, fixture.x, fixture.y)
            // The tile gesture is keyed only on id and plot. It reads the tile's latest centre
            // through this state.
            val place = rememberUpdatedState(center)
            // With tilePx 60 and zoom 1.5, side is 90, so the tile's top-left sits 45 px left of
            // and above its centre.
            val side = tilePx * camera.zoom.floatValue
            FixtureTile(
                fixture, model.fixtureFace(fixture), model.fixtureGobo(fixture), fixture.id in model.selected.value,
                Modifier.offset { IntOffset((center.x - side / 2f).roundToInt(), (center.y - side / 2f).roundToInt()) }
                    .size(MAP_TILE * camera.zoom.floatValue).testTag("tile:${fixture.id}")
                    .pointerInput(fixture.id, plot) {
                        layoutPageFixtureTapGesture(fixture, slop, model, w, h, plot, camera.zoom, place, camera.pan, panLevel, tiltLevel)
                    },
            )
        }
    }
    // The band is drawn over the tiles as a translucent fill with a 2 px outline.
    band.value?.let { rect ->
        Canvas(Modifier.fillMaxSize()) {
            drawRect(green.copy(alpha = 0.2f), rect.topLeft, rect.size)
            drawRect(green, rect.topLeft, rect.size, style = Stroke(2f))
        }
    }
}

/** The 3D tools: EDIT holds the layout, then the hands, mount, reset, cancel and save. */
@Composable
private fun StageTools(
    model: ShowViewModel,
    hand: MutableState<StageHand>,
    backup: Map<String, FixtureLayout>?,
    onBackup: (Map<String, FixtureLayout>?) -> Unit,
) {
    val selected = model.selected.value
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Without a snapshot only the EDIT key is shown, and the rest of the row is skipped.
        if (backup == null) {
            SquareKey(glyphLabel(MapGlyph.EDIT), {
                // EDIT with nothing selected only posts a status message. Otherwise it snapshots
                // lift, yaw, tilt, floor, x and y for each selected fixture.
                if (selected.isEmpty()) model.status.value = I18n.t("Selecione os aparelhos.")
                else onBackup(model.show.value.fixtures.filter { it.id in selected }
                    .associate { it.id to FixtureLayout(it.lift, it.yaw, it.tilt, it.floor, it.x, it.y) })
            })
            return@Row
        }
        // Pressing the active hand's key turns it off, back to NENHUM.
        GLYPH_HANDS.forEach { (glyph, stageHand) ->
            SquareKey(glyphLabel(glyph), { hand.value = if (hand.value == stageHand) StageHand.NENHUM else stageHand },
                active = hand.value == stageHand, fontSize = 12.sp)
        }
        // Steps for the chosen hand, for fine moves without dragging.
        listOf(-1f, 1f).forEach { sign ->
            SquareKey(if (sign < 0) "−" else "+", {
                // Each press moves by a fixed step: lift 0.1, sideways or forward 0.05, yaw 15 and
                // tilt 10, signed by the key. None of these steps is persisted.
                when (hand.value) {
                    StageHand.MOVER -> model.liftFixtures(selected, 0.1f * sign, persist = false)
                    StageHand.ANDAR_X -> model.moveFixtures(selected, 0.05f * sign, 0f, persist = false)
                    StageHand.ANDAR_Y -> model.moveFixtures(selected, 0f, 0.05f * sign, persist = false)
                    StageHand.GIRAR -> model.aimFixtures(selected, 15f * sign, 0f, persist = false)
                    StageHand.ANGULAR -> model.aimFixtures(selected, 0f, 10f * sign, persist = false)
                    StageHand.NENHUM -> Unit
                }
            })
        }
        // Mount toggling and pose reset are also held unsaved until SAVE.
        SquareKey(glyphLabel(MapGlyph.MOUNT), { model.toggleMount(selected, persist = false) })
        SquareKey(glyphLabel(MapGlyph.RESET), { model.resetPose(selected, persist = false) })
        SquareKey(glyphLabel(MapGlyph.CANCEL), {
            // CANCEL restores the snapshot, drops the hand and clears the snapshot, which brings
            // back the EDIT key.
            model.restoreFixtureLayout(backup)
            hand.value = StageHand.NENHUM
            onBackup(null)
        })
        SquareKey(glyphLabel(MapGlyph.SAVE), {
            // SAVE persists the whole show, then leaves edit mode the same way CANCEL does.
            model.persistShow()
            hand.value = StageHand.NENHUM
            onBackup(null)
        }, color = red)
    }
}

/** The pan/tilt stick: push it along one axis to move the selection; a double tap centres. */
@Composable
private fun PanTiltStick(model: ShowViewModel, panLevel: MutableIntState, tiltLevel: MutableIntState) {
    // held, axis, amount and knob are shared between the drag gesture, which writes them, and the
    // frame loop and drawing, which read them.
    val held = remember { mutableStateOf(false) }
    val axis = remember { mutableStateOf<StickAxis?>(null) }
    val amount = remember { mutableFloatStateOf(0f) }
    val knob = remember { mutableStateOf(Offset.Zero) }
    // Holds the time of the previous tap so the gesture can spot a double tap.
    val lastTap = remember { Ref.LongRef() }
    val slop = LocalViewConfiguration.current.touchSlop
    // Centring updates the shown levels only when setPanTilt reports success.
    val centerNow = rememberUpdatedState {
        if (model.setPanTilt(127, 127)) {
            panLevel.intValue = 127
            tiltLevel.intValue = 127
        }
    }
    // Each axis passes null for the other axis. The shown level changes only when the model
    // accepts the value.
    val changePan = rememberUpdatedState<(Int) -> Boolean> { v -> model.setPanTilt(v, null).also { if (it) panLevel.intValue = v } }
    val changeTilt = rememberUpdatedState<(Int) -> Boolean> { v -> model.setPanTilt(null, v).also { if (it) tiltLevel.intValue = v } }
    // When the selection changes, the levels reload from the model. A null answer leaves them as
    // they were.
    LaunchedEffect(model.selected.value) {
        model.selectedPanTilt()?.let { (pan, tilt) ->
            panLevel.intValue = pan
            tiltLevel.intValue = tilt
        }
    }
    // The loop restarts each time held flips, and reads the shared stick state while it runs.
    LaunchedEffect(held.value) {
        panTiltFrameLoop(held, axis, amount, panLevel, changePan, tiltLevel, changeTilt)
    }
    val pad = LocalMetrics.current.xyPadSize
    // This handler is keyed on Unit and never restarts. It reaches the current centring action
    // through centerNow.
    Box(
        Modifier.size(pad).recessed().testTag("stick")
            .pointerInput(Unit) { awaitEachGesture { panTiltDragGesture(slop, lastTap, held, axis, amount, knob, centerNow) } },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Draws the two axis lines through the pad's centre.
            drawLine(Rule, Offset(0f, size.height / 2f), Offset(size.width, size.height / 2f), 2f)
            drawLine(Rule, Offset(size.width / 2f, 0f), Offset(size.width / 2f, size.height), 2f)
        }
        // The knob is centred by contentAlignment and shifted by the knob offset the gesture
        // writes. It turns red while held.
        Box(
            Modifier.offset { IntOffset(knob.value.x.roundToInt(), knob.value.y.roundToInt()) }.size(72.dp)
                .clip(CircleShape).background(if (held.value) red else Rule).border(2.dp, white, CircleShape),
        )
    }
    // Shows the last accepted pan and tilt levels.
    Text(I18n.t("PAN %s  TILT %s", panLevel.intValue, tiltLevel.intValue), color = white)
}

/** The stored positions: a tap recalls one (or names an empty slot), a hold edits it. */
@Composable
private fun PositionPool(model: ShowViewModel) {
    val positions = model.show.value.positions
    var editing by remember { mutableStateOf<Int?>(null) }
    Text(I18n.t("Posições"), color = white, fontSize = 16.sp)
    // Slots are labelled by name. A missing or blank name shows "Posição" with a two-digit number
    // counted from 1, so slot 0 reads 01.
    ConsolePools(
        count = POSITION_SLOTS,
        cols = 5,
        label = { positions.getOrNull(it)?.name?.ifBlank { null } ?: I18n.t("Posição %s", "%02d".format(it + 1)) },
        filled = { positions.getOrNull(it) != null },
        lit = { model.positionMatches(it) },
        onClick = { if (positions.getOrNull(it) != null) model.recallPosition(it) else editing = it },
        onHold = { editing = it },
    )
    // The dialog stays open while editing holds a slot index, and closing it clears the index.
    editing?.let { index -> PositionDialog(model, index) { editing = null } }
}

@Composable
private fun PositionDialog(model: ShowViewModel, index: Int, onClose: () -> Unit) {
    // An empty slot gives null here. The name then starts blank, no Excluir key is shown and
    // MemberRows gets no members.
    val position = model.show.value.positions.getOrNull(index)
    var name by remember { mutableStateOf(position?.name.orEmpty()) }
    var confirm by remember { mutableStateOf(false) }
    ConsoleDialog(onClose, Modifier.testTag("position")) {
        Text(I18n.t("Posição %s", "%02d".format(index + 1)), color = white, fontSize = 18.sp)
        ConsoleField(I18n.t("Nome"), name, { name = it })
        MemberRows(model, position?.aims?.keys) { model.removeFromPosition(index, it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SquareKey(I18n.t("Cancelar"), onClose)
            if (position != null) SquareKey(I18n.t("Excluir"), { confirm = true })
            // The dialog closes only when savePosition returns true.
            SquareKey(I18n.t("Salvar"), { if (model.savePosition(index, name)) onClose() }, color = red)
        }
    }
    // Deletion happens only after this confirmation, and then the position dialog closes too.
    if (confirm) ConfirmDialog(I18n.t("Excluir esta posição?"), I18n.t("Excluir"), {
        model.deletePosition(index)
        onClose()
    }) { confirm = false }
}
