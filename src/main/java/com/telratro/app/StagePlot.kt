/*
 * Draws a 3D stage plot of lighting fixtures on a Compose canvas and turns drag gestures into pose
 * edits. Stage coordinates are mapped to world points through ShowEngine, projected by a Projector
 * built from yaw, pitch, zoom and pan, and painted in this order: floor deck and grid, each
 * fixture's light (beam cone, bloom or fog), its body, its yoke and its selection mark, then the
 * follow ring. StageMap3D owns a draft pose map that the gesture handler fills while a drag is in
 * progress, and the canvas draws fixtures from that draft until it is cleared. The hit-test
 * helpers (hitFloor, hitFloorEdge) and nudge share the same floorPoint and Projector mapping as
 * the drawing, so a change to one of them moves both what is drawn and what is touched. Beam
 * geometry is built in world space around the aim direction, from unit-circle or gobo polygons
 * scaled along two perpendicular axes.
 */
package com.telratro.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

import com.telratro.app.show.Fixture
import com.telratro.app.show.FixtureKind
import com.telratro.app.show.GoboMark
import com.telratro.app.show.ShowEngine

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Zoom que enquadra o palco e todos os fixtures, com margem `pad` nas bordas. */
fun fitStageCamera(
    fixtures: List<Fixture>,
    width: Float,
    height: Float,
    pad: Float = 48f,
): Pair<Float, Offset> {
    // With no fixtures or a zero-sized area there is nothing to fit, so the neutral zoom of 1 with
    // no pan is returned.
    if (fixtures.isEmpty() || width <= 0f || height <= 0f) return 1f to Offset.Zero
    // Positions are measured at yaw 0, pitch 0 and zoom 1, so the returned zoom is a factor
    // relative to that unzoomed view, and distances are taken from (width / 2, 0.46 · height).
    val projector = Projector(width, height, 0f, 0f, 1f)
    val originX = width / 2f
    val originY = 0.46f * height
    val availW = (width - pad * 2f).coerceAtLeast(1f)
    val availH = (height - 2f * pad).coerceAtLeast(1f)
    // Starting at 0.01 keeps the later 1 / maxRatio finite even if every point sits on the origin.
    var maxRatio = 0.01f
    fun include(body: Vec3, radius: Float) {
        val at = projector.of(body)
        // Each point's distance from the origin plus its radius is divided by half the padded
        // area. Example: width 1000 and pad 48 give availW 904, and a point at x 950 with radius
        // 12 gives (450 + 12) / 452 ≈ 1.022.
        val rx = (abs(at.x - originX) + radius) / (availW / 2f)
        val ry = (abs(at.y - originY) + radius) / (availH / 2f)
        maxRatio = max(maxRatio, max(rx, ry))
    }
    // The four corners of the unit stage (0..1 in both directions, on the floor, no lift) are
    // always included with a 12-pixel radius, so an empty stage still frames fully.
    listOf(
        bodyPoint(0f, 0f, true, 0f), bodyPoint(1f, 0f, true, 0f),
        bodyPoint(0f, 1f, true, 0f), bodyPoint(1f, 1f, true, 0f),
    ).forEach { corner -> include(corner, 12f) }
    fixtures.forEach { fixture ->
        val body = bodyPoint(fixture.x, fixture.y, fixture.floor, fixture.lift)
        // Each fixture's projected scale is used as its radius so that the whole drawn icon fits
        // inside the margin, not only its center.
        include(body, projector.scaleOf(body))
    }
    // The worst ratio decides the zoom. A ratio of 1.022 gives about 0.978, and the result is
    // clamped to 0.35..2.4. The pan offset is always zero.
    return (1f / maxRatio).coerceIn(0.35f, 2.4f) to Offset.Zero
}

/**
 * Right-handed cross product. drawBeam and drawYoke use it to build axes perpendicular to an aim
 * or facing direction.
 */
private fun cross(a: Vec3, b: Vec3): Vec3 = Vec3(
    a.y * b.z - a.z * b.y,
    a.z * b.x - a.x * b.z,
    a.x * b.y - a.y * b.x,
)

/**
 * Rotates first about the vertical axis by yaw, then about the x axis by pitch, with both angles
 * in radians.
 */
internal fun rotate(point: Vec3, yaw: Float, pitch: Float): Vec3 {
    val cy = cos(yaw)
    val sy = sin(yaw)
    val x1 = point.x * cy + point.z * sy
    val z1 = -point.x * sy + point.z * cy
    val cp = cos(pitch)
    val sp = sin(pitch)
    return Vec3(x1, point.y * cp - z1 * sp, point.y * sp + z1 * cp)
}

/**
 * Maps stage coordinates, the floor flag and the lift onto a world point. ShowEngine decides the
 * height from floor and lift.
 */
private fun bodyPoint(x: Float, y: Float, floor: Boolean, lift: Float): Vec3 =
    Vec3(ShowEngine.stageWorldX(x), ShowEngine.stageWorldY(floor, lift), ShowEngine.stageWorldZ(y))

/**
 * Unlike bodyPoint, the height is fixed at -1.15, so the deck, grid, handles, follow ring and
 * floor hit tests all lie on one plane whatever the fixtures' lift.
 */
internal fun floorPoint(x: Float, y: Float): Vec3 =
    Vec3(ShowEngine.stageWorldX(x), -1.15f, ShowEngine.stageWorldZ(y))

/**
 * Builds one Placed per fixture with its projected position and head angles. The list is sorted by
 * ascending projected scale, so smaller-scale fixtures are drawn first and larger ones paint over
 * them.
 */
internal fun placeAll(
    fixtures: List<Fixture>,
    typeKind: (Fixture) -> FixtureKind,
    colorOf: (Fixture) -> Color,
    projector: Projector,
    aims: Map<String, Pair<Int, Int>> = emptyMap(),
    goboOf: (Fixture) -> GoboMark? = { null },
): List<Placed> = fixtures.map { fixture ->
    val kind = typeKind(fixture)
    val body = bodyPoint(fixture.x, fixture.y, fixture.floor, fixture.lift)
    val aim = aims[fixture.id]
    // An aim pair is (pan, tilt) in DMX steps that is added to the fixture's base angles. 127 adds
    // nothing, 255 adds about +272° of pan, and 0 adds -270°. A tilt of 191 adds 64 / 127 · 135 ≈
    // 68°.
    val headYaw = fixture.yaw + (aim?.let { dmxSweep(it.first, 270f) } ?: 0f)
    val headTilt = fixture.tilt + (aim?.let { dmxSweep(it.second, 135f) } ?: 0f)
    // The head sits 0.24 world units from the body along the aim. The same 0.24 is used for
    // beamFrom in StageMap3D and for armTop in drawYoke, so the head marker, beam origin and yoke
    // neck coincide only while all three stay equal.
    val head = if (aim == null) body else body + aimDirection(headYaw, headTilt, fixture.floor).normalized() * 0.24f
    // Both the base yaw and tilt and the head angles are kept: drawOnAxis squeezes the body by the
    // base angles, while the beam and yoke follow the head angles.
    Placed(
        id = fixture.id,
        at = projector.of(body),
        body = body,
        scale = projector.scaleOf(body),
        kind = kind, color = colorOf(fixture), name = fixture.name,
        yaw = fixture.yaw, tilt = fixture.tilt,
        headYaw = headYaw, headTilt = headTilt,
        aimed = aim != null, floor = fixture.floor, headAt = projector.of(head),
        gobo = if (kind == FixtureKind.MOVER || kind == FixtureKind.BEAM) goboOf(fixture) else null,
    )
}.sortedBy { it.scale }

/**
 * Renders the stage plot and routes touch input to StageMapGestureHandler. The canvas is redrawn
 * from the current parameters, while gestures read the latest values through State holders, and
 * in-progress edits go into `draft` until the handler reports them with onPose.
 */
@Composable
fun StageMap3D(
    fixtures: List<Fixture>,
    typeKind: (Fixture) -> FixtureKind,
    colorOf: (Fixture) -> Color,
    goboOf: (Fixture) -> GoboMark? = { null },
    selected: Set<String>,
    located: Set<String> = emptySet(),
    yaw: Float,
    pitch: Float,
    zoom: Float,
    pan: Offset = Offset.Zero,
    aims: Map<String, Pair<Int, Int>>,
    frame: Int,
    hand: StageHand,
    onToggle: (String) -> Unit,
    onLocate: (String) -> Unit = {},
    onClear: () -> Unit,
    onPose: (Map<String, FixturePose>) -> Unit,
    follow: Pair<Float, Float>? = null,
    onFollow: ((Float, Float) -> Unit)? = null,
    onFollowEnd: (() -> Unit)? = null,
    floorMinX: Float = 0f,
    floorMinY: Float = 0f,
    floorMaxX: Float = 1f,
    floorMaxY: Float = 1f,
    onFloor: ((Float, Float, Float, Float) -> Unit)? = null,
    onFloorEnd: (() -> Unit)? = null,
) {
    val measurer = rememberTextMeasurer()
    val slop = LocalViewConfiguration.current.touchSlop
    // rememberUpdatedState lets the long-lived pointerInput coroutine read the newest parameters
    // and callbacks without being restarted on every recomposition.
    val curSelected = rememberUpdatedState(selected)
    val curLocated = rememberUpdatedState(located)
    val curHand = rememberUpdatedState(hand)

    val curFixtures = rememberUpdatedState(fixtures)
    val curTypeKind = rememberUpdatedState(typeKind)
    val curYaw = rememberUpdatedState(yaw)
    val curPitch = rememberUpdatedState(pitch)
    val curZoom = rememberUpdatedState(zoom)
    val curPan = rememberUpdatedState(pan)
    val curOnPose = rememberUpdatedState(onPose)
    val curOnToggle = rememberUpdatedState(onToggle)
    val curOnClear = rememberUpdatedState(onClear)
    val curOnLocate = rememberUpdatedState(onLocate)
    val curAims = rememberUpdatedState(aims)
    val curFollow = rememberUpdatedState(follow)
    val curOnFollow = rememberUpdatedState(onFollow)
    val curOnFollowEnd = rememberUpdatedState(onFollowEnd)
    val curFloorMinX = rememberUpdatedState(floorMinX)
    val curFloorMinY = rememberUpdatedState(floorMinY)
    val curFloorMaxX = rememberUpdatedState(floorMaxX)
    val curFloorMaxY = rememberUpdatedState(floorMaxY)
    val curOnFloor = rememberUpdatedState(onFloor)
    val curOnFloorEnd = rememberUpdatedState(onFloorEnd)
    // Poses being dragged, keyed by fixture id. A null value means no drag is in progress and the
    // fixtures are drawn as passed in.
    val draft = remember { mutableStateOf<Map<String, FixturePose>?>(null) }
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            // Lê `frame` para que o palco seja redesenhado a cada quadro.
            val boot = frame
            // Int.MIN_VALUE is the smallest Int, so this comparison never holds and drawing always
            // continues past it.
            if (boot < Int.MIN_VALUE) return@Canvas
            // A new Projector is built on every frame, so size, yaw, pitch, zoom and pan changes
            // show up immediately.
            val p = Projector(size.width, size.height, yaw, pitch, zoom, pan)
            drawFloor(p, floorMinX, floorMinY, floorMaxX, floorMaxY)
            // Fixtures with a draft pose are copied with that pose's position, angles and lift.
            // Fixtures without one are drawn unchanged.
            val view = draft.value?.let { posed ->
                fixtures.map { fixture ->
                    val pose = posed[fixture.id] ?: return@map fixture
                    fixture.copy(
                        x = pose.x, y = pose.y, yaw = pose.yaw,
                        tilt = pose.tilt, lift = pose.lift,
                    )
                }
            } ?: fixtures
            placeAll(view, typeKind, colorOf, p, aims, goboOf).forEach { fx ->
                val headDir = if (fx.aimed) {
                    aimDirection(fx.headYaw, fx.headTilt, fx.floor).normalized()
                } else Vec3(0f, 0f, 0f)
                // An aimed beam starts at the head, 0.24 along the aim, and an unaimed one starts
                // at the body. The zero headDir for unaimed fixtures is never used.
                val beamFrom = if (fx.aimed) fx.body + headDir * 0.24f else fx.body
                // ATOMIC and BRUTE get a bloom instead of a beam, FUMACA gets a fog puff, and the
                // other kinds get a beam only if emitsBeam allows it, which leaves DIMMER with
                // none.
                when (fx.kind) {
                    FixtureKind.ATOMIC, FixtureKind.BRUTE ->
                        drawAtomicBloom(fx.at, fx.scale, fx.color)
                    FixtureKind.FUMACA -> drawFogPuff(p, fx.body, fx.scale, fx.color)
                    else -> if (emitsBeam(fx.kind)) drawBeam(
                        this, p, beamFrom, fx.kind, fx.color, fx.headYaw, fx.headTilt,
                        fx.floor, fx.gobo,
                    )
                }
                // The body is drawn after the light so it sits on top of its own beam or bloom.
                drawOnAxis(fx.kind, fx.at, fx.scale, fx.color, fx.yaw, fx.tilt, fx.floor, fx.aimed)
                // The yoke only exists for moving-head kinds that have an aim, and it is drawn
                // over the body.
                if (fx.aimed && movingHead(fx.kind)) drawYoke(
                    p, fx.body, fx.scale, fx.color, fx.headYaw, fx.headTilt, fx.floor,
                )
                // Selection uses the `selected` value from this composition. The ring is slightly
                // wider than the icon, and the name is centered below it.
                if (fx.id in selected) {
                    drawCircle(Green, radius = fx.scale * 1.08f, center = fx.at,
                        style = Stroke(width = 5f))
                    val label = measurer.measure(fx.name,
                        TextStyle(color = Green, fontSize = 11.sp))
                    drawText(label, topLeft = Offset(fx.at.x - label.size.width / 2f,
                        fx.at.y + fx.scale * 0.85f))
                }
            }
            // The follow marker is drawn last, so it stays visible over every fixture.
            follow?.let { drawFollow(p, it) }
        }
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(slop) {
                    val handler = StageMapGestureHandler(
                        slop, { curOnClear.value() },
                        curYaw, curPitch, curZoom, curPan, curFixtures, curTypeKind, curAims, curFollow,
                        curHand, curOnFollow, curOnFollowEnd,
                        curFloorMinX, curFloorMinY, curFloorMaxX, curFloorMaxY, curOnFloor, curOnFloorEnd,
                        curSelected, this, draft, curOnPose, curLocated, curOnLocate, curOnToggle,
                    )
                    // awaitEachGesture runs the handler once for each gesture, from first press
                    // until all pointers are up.
                    awaitEachGesture { with(handler) { invoke() } }
                },
        )
    }
}

/** Aplica o arrasto a todas as poses em `working`, conforme a mão ativa:
 *  MOVER (altura), ANDAR_X, ANDAR_Y, GIRAR (yaw) e ANGULAR (tilt). */
internal fun nudge(
    scope: PointerInputScope,
    yaw: State<Float>,
    pitch: State<Float>,
    zoom: State<Float>,
    pan: State<Offset>,
    working: MutableMap<String, FixturePose>,
    active: StageHand,
    delta: Offset,
) {
    // A zero delta would change nothing, so the projector is not built.
    if (delta == Offset.Zero) return
    val p = Projector(scope.size.width.toFloat(), scope.size.height.toFloat(),
        yaw.value, pitch.value, zoom.value, pan.value)
    // The world-to-pixel factor at depth 0 converts pixel drags to stage units. Clamping at 1
    // keeps the divisions below from blowing up when the factor is tiny.
    val px = p.unitOf(0f).coerceAtLeast(1f)
    // Iterates a snapshot of the keys while replacing values, and every pose in `working` receives
    // the same delta.
    working.keys.toList().forEach { id ->
        var pose = working.getValue(id)
        when (active) {
            // MOVER só mexe na altura: arrastar para cima sobe.
            StageHand.MOVER -> pose = pose.copy(lift = pose.lift - delta.y / px)
            // Horizontal drag moves along stage x at one sixth of the pixel rate. With px 100, a
            // drag of 60 pixels adds 0.1.
            StageHand.ANDAR_X -> pose = pose.copy(x = pose.x + delta.x / (px * 6f))
            // Vertical drag moves along stage y. With px 100, a drag of 48 pixels adds 0.2.
            StageHand.ANDAR_Y -> pose = pose.copy(y = pose.y + delta.y / (px * 2.4f))
            // Yaw is wrapped into 0..360. Yaw 350 with a delta of +10 gives 366 % 360 = 6, and yaw
            // 5 with a delta of -10 gives -11, which becomes 349.
            StageHand.GIRAR -> pose = pose.copy(yaw = ((pose.yaw + delta.x * 1.6f) % 360f)
                .let { if (it < 0f) it + 360f else it })
            // Tilt changes by 0.85° per pixel and is held within ±80°.
            StageHand.ANGULAR -> pose = pose.copy(tilt = (pose.tilt + delta.y * 0.85f).coerceIn(-80f, 80f))
            // With no hand active, each pose is written back unchanged.
            StageHand.NENHUM -> Unit
        }
        working[id] = pose
    }
}

/**
 * Fills and outlines the deck quad between the given stage bounds, then draws the grid lines and
 * the drag handles.
 */
private fun DrawScope.drawFloor(
    p: Projector,
    minX: Float,
    minY: Float,
    maxX: Float,
    maxY: Float,
) {
    listOf(
        floorPoint(minX, minY), floorPoint(maxX, minY),
        floorPoint(maxX, maxY), floorPoint(minX, maxY),
    ).map(p::of).let { deck ->
        val face = Path().apply {
            moveTo(deck[0].x, deck[0].y)
            for (index in 1..3) {
                lineTo(deck[index].x, deck[index].y)
            }
            close()
        }
        drawPath(face, Color(0xFF141414))
        drawPath(face, Color(0xFF6A6A6A), style = Stroke(width = 3.2f))
        // Seven interior lines in each direction split the deck into eight equal bands. With
        // bounds 0..1 they fall at 0.125, 0.25, …, 0.875.
        repeat(7) { index ->
            val x = minX + (maxX - minX) * (index + 1) / 8f
            val y = minY + (maxY - minY) * (index + 1) / 8f
            drawLine(Color(0xFF2A2A2A), p.of(floorPoint(x, minY)),
                p.of(floorPoint(x, maxY)), strokeWidth = 1.4f)
            drawLine(Color(0xFF2A2A2A), p.of(floorPoint(minX, y)),
                p.of(floorPoint(maxX, y)), strokeWidth = 1.4f)
        }
    }
    val midX = (minX + maxX) / 2f
    val midY = (minY + maxY) / 2f
    // Eight square handles sit at the four corners and the four edge midpoints, each 14 pixels
    // wide and centered on its projected point.
    listOf(
        floorPoint(minX, minY), floorPoint(maxX, minY), floorPoint(maxX, maxY),
        floorPoint(minX, maxY), floorPoint(midX, minY), floorPoint(midX, maxY),
        floorPoint(minX, midY), floorPoint(maxX, midY),
    ).forEach { corner ->
        val m = p.of(corner)
        drawRect(White, Offset(m.x - 7f, m.y - 7f), Size(14f, 14f))
        drawRect(Color(0xFF96D35F), Offset(m.x - 7f, m.y - 7f),
            Size(14f, 14f), style = Stroke(width = 2f))
    }
}

/**
 * Draws the follow target as a flat ring of world radius 0.34 on the floor plane, with a dot at
 * its center.
 */
private fun DrawScope.drawFollow(p: Projector, f: Pair<Float, Float>) {
    val c = floorPoint(f.first, f.second)
    val r = 0.34f
    val ring = Path().apply {
        val edge = p.of(Vec3(c.x + r, c.y, c.z))
        moveTo(edge.x, edge.y)
        // Starting from the point at angle 0, 36 segments close back to the start, so perspective
        // bends the circle into an ellipse.
        for (i in 1..36) {
            val a = i / 36f * Math.PI.toFloat() * 2f
            val q = p.of(Vec3(c.x + cos(a) * r, c.y, c.z + sin(a) * r))
            lineTo(q.x, q.y)
        }
        close()
    }
    // The white 10-pixel stroke under the green 6-pixel stroke leaves a white outline around the
    // green ring.
    drawPath(ring, Color(0xFF96D35F).copy(alpha = 0.42f))
    drawPath(ring, White, style = Stroke(width = 10f))
    drawPath(ring, Color(0xFF96D35F), style = Stroke(width = 6f))
    val m = p.of(c)
    drawCircle(White, radius = 16f, center = m)
    drawCircle(Color(0xFF96D35F), radius = 12f, center = m)
}

/**
 * This `when` lists every FixtureKind, so adding a kind forces a choice here.
 */
private fun emitsBeam(kind: FixtureKind): Boolean = when (kind) {
    FixtureKind.MOVER, FixtureKind.WASH, FixtureKind.BEAM, FixtureKind.PAR,
    FixtureKind.COB, FixtureKind.RIBALTA, FixtureKind.BEE -> true
    FixtureKind.ATOMIC, FixtureKind.BRUTE, FixtureKind.FUMACA, FixtureKind.DIMMER -> false
}

/** Valor DMX (127 = centro) convertido em graus dentro de ±`range`. */
private fun dmxSweep(value: Int, range: Float): Float =
    ((value - 127).coerceIn(-127, 128) / 127f) * range

/**
 * Kinds that get a yoke when aimed. BEE is included here, but drawBody does not skip its arms.
 */
private fun movingHead(kind: FixtureKind): Boolean = when (kind) {
    FixtureKind.MOVER, FixtureKind.BEAM, FixtureKind.WASH, FixtureKind.BEE -> true
    else -> false
}

/**
 * Samples a 41 × 41 grid of stage points from -2 to 3 in steps of 0.125 and returns the one
 * projecting nearest to the touch. Only samples closer than 140 pixels count, so a touch off the
 * deck returns null.
 */
internal fun hitFloor(at: Offset, p: Projector): Pair<Float, Float>? {
    var best: Pair<Float, Float>? = null
    var distance = 140f
    for (xi in 0..40) {
        for (yi in 0..40) {
            // Index 16 gives 16 · 5 / 40 - 2 = 0 and index 24 gives 1, so the unit stage is
            // covered by indices 16..24.
            val x = xi * 5f / 40f - 2f
            val y = yi * 5f / 40f - 2f
            val dot = (p.of(floorPoint(x, y)) - at).getDistance()
            if (dot < distance) { distance = dot; best = x to y }
        }
    }
    return best
}

/** Distância do dedo até o SEGMENTO real (não o vértice) — borda reta pega largo. */
private fun segDist(at: Offset, a: Offset, b: Offset): Float {
    val dx = b.x - a.x
    val dy = b.y - a.y
    // A zero-length segment has no direction, so the distance to its first point is returned.
    val len2 = dx * dx + dy * dy
    if (len2 < 0.0001f) return (at - a).getDistance()
    // t is the touch's projection along the segment, clamped so that points beyond either end
    // measure to that endpoint.
    val t = (((at.x - a.x) * dx + (at.y - a.y) * dy) / len2).coerceIn(0f, 1f)
    return (at - Offset(a.x + dx * t, a.y + dy * t)).getDistance()
}

/**
 * Tests the touch against the four projected deck edges with a 40-pixel grip. Left and right are
 * the minX and maxX sides, and back and front are the minY and maxY sides. Near a corner two flags
 * are true, and null means no edge is within reach.
 */
internal fun hitFloorEdge(at: Offset, p: Projector, minX: Float, minY: Float, maxX: Float, maxY: Float): FloorEdge? {
    val p0 = p.of(floorPoint(minX, minY))
    val p1 = p.of(floorPoint(maxX, minY))
    val p2 = p.of(floorPoint(maxX, maxY))
    val p3 = p.of(floorPoint(minX, maxY))
    val grip = 40f
    val left = segDist(at, p0, p3) <= grip
    val right = segDist(at, p1, p2) <= grip
    val back = segDist(at, p0, p1) <= grip
    val front = segDist(at, p3, p2) <= grip
    if (!left && !right && !back && !front) return null
    return FloorEdge(left, right, back, front)
}

/**
 * Paints a flat icon for each kind around `at`, with every size a multiple of s. drawOnAxis calls
 * it inside a scale transform.
 */
private fun drawBody(d: DrawScope, kind: FixtureKind, at: Offset, s: Float, color: Color, aimed: Boolean) {
    val body = Color(0xFF4A4A4A)
    val metal = Color(0xFFB0B0B0)
    when (kind) {
        FixtureKind.MOVER, FixtureKind.BEAM, FixtureKind.WASH -> {
            d.drawRoundRect(body, Offset(at.x - s * 0.38f, at.y - s * 0.15f),
                Size(s * 0.76f, s * 0.28f), CornerRadius(4f))
            if (aimed) return // braços + pescoço = o YOKE, desenhado por cima do feixe
            d.drawLine(metal, Offset(at.x - s * 0.28f, at.y - s * 0.15f),
                Offset(at.x - s * 0.28f, at.y - s * 0.55f), strokeWidth = 4f)
            d.drawLine(metal, Offset(at.x + s * 0.28f, at.y - s * 0.15f),
                Offset(at.x + s * 0.28f, at.y - s * 0.55f), strokeWidth = 4f)
            d.drawCircle(body, s * 0.34f, Offset(at.x, at.y - s * 0.42f))
            // The lens radius sets the kinds apart: narrow for BEAM, wide for WASH, medium
            // otherwise.
            val lens = when (kind) {
                FixtureKind.BEAM -> s * 0.10f
                FixtureKind.WASH -> s * 0.22f
                else -> s * 0.16f
            }
            d.drawCircle(color, lens, Offset(at.x, at.y - s * 0.28f))
            d.drawCircle(metal, lens, Offset(at.x, at.y - s * 0.28f), style = Stroke(width = 2f))
            if (kind == FixtureKind.BEAM)
                d.drawLine(color.copy(alpha = 0.55f), Offset(at.x, at.y - s * 0.18f),
                    Offset(at.x, at.y + s * 0.7f), strokeWidth = 3f)
        }
        FixtureKind.ATOMIC -> {
            d.drawRoundRect(body, Offset(at.x - s, at.y - s * 0.38f),
                Size(s * 2f, s * 0.76f), CornerRadius(6f))
            d.drawRoundRect(color, Offset(at.x - s * 0.82f, at.y - s * 0.22f),
                Size(s * 1.64f, s * 0.44f), CornerRadius(3f))
            d.drawRoundRect(metal, Offset(at.x - s * 0.82f, at.y - s * 0.22f),
                Size(s * 1.64f, s * 0.44f), CornerRadius(3f), style = Stroke(width = 2f))
        }
        FixtureKind.BRUTE -> {
            d.drawRoundRect(metal, Offset(at.x - s * 0.7f, at.y - s * 0.7f),
                Size(s * 1.4f, s * 1.4f), CornerRadius(4f), style = Stroke(width = 3f))
            // BRUTE shows a 3 × 3 grid of lamps spaced 0.4 · s apart inside its frame.
            for (r in 0..2) for (c in 0..2) {
                val center = Offset(at.x + (c - 1) * s * 0.4f, at.y + (r - 1) * s * 0.4f)
                d.drawCircle(color, s * 0.14f, center)
                d.drawCircle(metal, s * 0.14f, center, style = Stroke(width = 1.5f))
            }
        }
        FixtureKind.BEE -> {
            d.drawRoundRect(body, Offset(at.x - s * 0.42f, at.y - s * 0.1f),
                Size(s * 0.84f, s * 0.24f), CornerRadius(4f))
            d.drawCircle(Color(0xFF111111), s * 0.48f, Offset(at.x, at.y - s * 0.28f))
            d.drawCircle(metal, s * 0.48f, Offset(at.x, at.y - s * 0.28f), style = Stroke(width = 2f))
            val dot = s * 0.16f
            for (r in -1..1) for (c in -1..1)
                d.drawCircle(color, s * 0.06f, Offset(at.x + c * dot, at.y - s * 0.28f + r * dot))
        }
        FixtureKind.FUMACA -> {
            d.drawRoundRect(body, Offset(at.x - s * 0.7f, at.y - s * 0.28f),
                Size(s * 1.1f, s * 0.5f), CornerRadius(4f))
            d.drawRoundRect(metal, Offset(at.x + s * 0.3f, at.y - s * 0.12f),
                Size(s * 0.45f, s * 0.18f), CornerRadius(2f))
            d.drawCircle(Color.White.copy(alpha = 0.28f), s * 0.45f, Offset(at.x + s * 0.85f, at.y - s * 0.2f))
        }
        FixtureKind.DIMMER -> {
            d.drawRoundRect(body, Offset(at.x - s * 0.55f, at.y - s * 0.35f),
                Size(s * 1.1f, s * 0.7f), CornerRadius(3f))
            d.drawRoundRect(color, Offset(at.x - s * 0.35f, at.y - s * 0.16f),
                Size(s * 0.7f, s * 0.12f), CornerRadius(2f))
        }
        FixtureKind.PAR, FixtureKind.COB -> {
            // COB is drawn wider than PAR, and the body, corner radius and lens all follow that
            // width.
            val width = if (kind == FixtureKind.COB) s * 0.95f else s * 0.72f
            d.drawRoundRect(body, Offset(at.x - width * 0.45f, at.y - s * 0.55f),
                Size(width * 0.9f, s), CornerRadius(width * 0.2f))
            d.drawCircle(color, width * 0.34f, Offset(at.x, at.y + s * 0.12f))
            d.drawCircle(metal, width * 0.34f, Offset(at.x, at.y + s * 0.12f), style = Stroke(width = 2f))
        }
        FixtureKind.RIBALTA -> {
            d.drawRoundRect(body, Offset(at.x - s * 1.3f, at.y - s * 0.22f),
                Size(s * 2.6f, s * 0.44f), CornerRadius(4f))
            // Six lamps spaced 0.38 · s apart, with the first one 1.12 · s left of center.
            for (i in 0..5) {
                val center = Offset(at.x - s * 1.12f + i * s * 0.38f, at.y)
                d.drawCircle(color, s * 0.10f, center)
                d.drawCircle(metal, s * 0.10f, center, style = Stroke(width = 1.5f))
            }
        }
    }
}

/** Abertura do facho por tipo. */
private fun beamSpreadX(kind: FixtureKind): Float = when (kind) {
    // Half-width of the beam's cross-section at its far end, in world units. A zero value makes
    // drawBeam return without drawing.
    FixtureKind.MOVER -> 0.34f; FixtureKind.BEAM -> 0.08f
    FixtureKind.WASH -> 0.62f; FixtureKind.PAR -> 0.72f
    FixtureKind.BEE -> 0.42f; FixtureKind.COB -> 0.42f
    FixtureKind.BRUTE -> 0.58f; FixtureKind.RIBALTA -> 1.55f
    FixtureKind.ATOMIC, FixtureKind.FUMACA, FixtureKind.DIMMER -> 0f
}

/**
 * Only RIBALTA differs vertically: it spreads 1.55 across but only 0.1 in height, which gives a
 * flat band.
 */
private fun beamSpreadY(kind: FixtureKind): Float = when (kind) {
    FixtureKind.RIBALTA -> 0.1f
    else -> beamSpreadX(kind)
}

/**
 * Multiplies the beam's alpha, so these kinds are drawn fainter than the others at the same color.
 */
private fun beamPower(kind: FixtureKind): Float = when (kind) {
    FixtureKind.BRUTE -> 0.70f
    FixtureKind.WASH -> 0.72f
    FixtureKind.BEE, FixtureKind.COB -> 0.55f
    else -> 1f
}

/**
 * Tilt 0 points straight along the vertical axis: y is -1 for hung fixtures and +1 for floor
 * fixtures. Tilt 90 at yaw 0 gives (0, 0, 1), and at yaw 90 gives (1, 0, 0). The vector is already
 * unit length.
 */
private fun aimDirection(yawDeg: Float, tiltDeg: Float, floor: Boolean): Vec3 {
    val yaw = Math.toRadians(yawDeg.toDouble())
    val tilt = Math.toRadians(tiltDeg.toDouble())
    val horizontal = sin(tilt).toFloat()
    val down = cos(tilt).toFloat()
    return Vec3(
        sin(yaw).toFloat() * horizontal,
        if (floor) down else -down,
        cos(yaw).toFloat() * horizontal,
    )
}

/**
 * Draws a fixture's light cone in its current color, either as one cone per gobo opening or as a
 * soft outer cone plus a brighter core.
 */
private fun drawBeam(
    d: DrawScope,
    fx: Projector,
    body: Vec3,
    kind: FixtureKind,
    color: Color,
    yaw: Float,
    tilt: Float,
    floor: Boolean,
    gobo: GoboMark?,
) {
    val baseX = beamSpreadX(kind)
    val baseY = beamSpreadY(kind)
    // Kinds with no spread have no beam.
    if (baseX <= 0f || baseY <= 0f) return
    // Piso da intensidade: breu total (cor ~0) não desenha beam residual/velado.
    val brightness = maxOf(color.red, color.green, color.blue).coerceIn(0f, 1f)
    // The brightness is the largest color channel. Below 0.004 the fixture counts as off and no
    // faint beam is left behind.
    if (brightness < 0.004f) return
    val power = beamPower(kind)
    // Só MOVER e BEAM levam gobo.
    val disc = if (kind == FixtureKind.MOVER || kind == FixtureKind.BEAM) gobo else null
    val towardsFloor = aimDirection(yaw, tilt, floor).normalized()
    // The reference vector must not lie nearly along the beam, or the cross product would shrink
    // toward zero. When the beam is close to vertical, the x axis is used instead.
    val across = if (abs(towardsFloor.y) > 0.85f) Vec3(1f, 0f, 0f) else Vec3(0f, 1f, 0f)
    val sideAxis = cross(towardsFloor, across).normalized()
    // sideAxis and dropAxis are unit vectors perpendicular to the beam and to each other, which
    // gives the 2D frame where the cross-section points are laid out.
    val dropAxis = cross(sideAxis, towardsFloor).normalized()
    val wash = kind == FixtureKind.PAR || kind == FixtureKind.RIBALTA
    // Each gobo opening gets its own cone. Concentric gobos skip the etched outlines, which would
    // otherwise stack on top of each other.
    if (disc != null && disc != GoboMark.ABERTO) {
        val concentricDisc = disc == GoboMark.CIRCULO || disc == GoboMark.TUNEL
        goboParts(disc).forEach { part ->
            drawBeamCone(
                color, fx, body, towardsFloor, d, wash,
                sideAxis, baseX, dropAxis, baseY, brightness, power,
                part, alpha = 0.92f, etched = !concentricDisc,
            )
        }
    } else {
        // Neutro: borda difusa + núcleo. O wash (PAR/RIBALTA) é mais opaco.
        drawBeamCone(
            color, fx, body, towardsFloor, d, wash,
            sideAxis, baseX, dropAxis, baseY, brightness, power,
            beamCirclePoints(1f, 28),
            alpha = if (wash) 0.95f else 0.62f,
        )
        // The core uses 0.38 of the radius and a higher alpha, so the center reads brighter than
        // the edge.
        drawBeamCone(
            color, fx, body, towardsFloor, d, wash,
            sideAxis, baseX, dropAxis, baseY, brightness, power,
            beamCirclePoints(0.38f, 16),
            alpha = 0.95f,
        )
    }
}

/**
 * Returns the projected cross-section at distance beamRadius along the beam. Each unit point is
 * stretched by baseX and baseY, then scaled by widthScale.
 */
private fun beamRing(
    body: Vec3,
    towardsFloor: Vec3,
    fx: Projector,
    sideAxis: Vec3,
    baseX: Float,
    dropAxis: Vec3,
    baseY: Float,
    beamRadius: Float,
    widthScale: Float,
    points: List<Pair<Float, Float>>,
): List<Offset> {
    // Despite its name, beamRadius is a distance along the beam axis, not a width.
    val axisCenter = body + towardsFloor * beamRadius
    return points.map { (offsetX, offsetY) ->
        fx.of(
            axisCenter
                + sideAxis * (offsetX * baseX * widthScale)
                + dropAxis * (offsetY * baseY * widthScale)
        )
    }
}

/**
 * Builds a tapered cone from a near ring (distance 0.05, width scale 0.05) to a far ring (distance
 * 2.35, full width) and fills it with a gradient along the beam. It can optionally outline the
 * section at three depths, then adds a faint cap at the far end.
 */
private fun drawBeamCone(
    color: Color,
    fx: Projector,
    body: Vec3,
    towardsFloor: Vec3,
    d: DrawScope,
    wash: Boolean,
    sideAxis: Vec3,
    baseX: Float,
    dropAxis: Vec3,
    baseY: Float,
    brightness: Float,
    power: Float,
    points: List<Pair<Float, Float>>,
    alpha: Float,
    etched: Boolean = true,
) {
    // Fewer than three points cannot enclose an area.
    if (points.size < 3) return
    val nearStart = 0.05f
    val farEnd = 2.35f
    val nearRing = beamRing(body, towardsFloor, fx, sideAxis, baseX, dropAxis, baseY, nearStart, 0.05f, points)
    val farRing = beamRing(body, towardsFloor, fx, sideAxis, baseX, dropAxis, baseY, farEnd, 1f, points)
    // The gradient runs between the projected near and far axis points, and its stops use the same
    // fall-off as beamHaze.
    val shader = Brush.linearGradient(
        0f to color.copy(alpha = beamHaze(wash, alpha, brightness, power, 0f)),
        0.40f to color.copy(alpha = beamHaze(wash, alpha, brightness, power, 0.40f)),
        0.75f to color.copy(alpha = beamHaze(wash, alpha, brightness, power, 0.75f)),
        1f to color.copy(alpha = beamHaze(wash, alpha, brightness, power, 1f)),
        start = fx.of(body + towardsFloor * nearStart),
        end = fx.of(body + towardsFloor * farEnd),
    )
    // One quad per pair of neighboring points connects the two rings. The modulo closes the last
    // face back onto point 0.
    for (faceIndex in points.indices) {
        val nextIndex = (faceIndex + 1) % points.size
        val face = Path().apply {
            moveTo(nearRing[faceIndex].x, nearRing[faceIndex].y)
            lineTo(nearRing[nextIndex].x, nearRing[nextIndex].y)
            lineTo(farRing[nextIndex].x, farRing[nextIndex].y)
            lineTo(farRing[faceIndex].x, farRing[faceIndex].y)
            close()
        }
        d.drawPath(face, shader)
    }
    if (etched) {
        // Contornos do furo em três estações ao longo do feixe.
        listOf(0.22f, 0.48f, 0.74f).forEachIndexed { lineIndex, range ->
            val ring = beamRing(
                body, towardsFloor, fx, sideAxis, baseX, dropAxis, baseY, range * farEnd, range, points
            )
            val line = Path().apply {
                moveTo(ring[0].x, ring[0].y)
                for (pointIndex in 1 until ring.size) {
                    lineTo(ring[pointIndex].x, ring[pointIndex].y)
                }
                close()
            }
            // Outlines get thicker with depth, from 2.2 to 3.2 pixels.
            val width = listOf(2.2f, 2.8f, 3.2f)[lineIndex]
            d.drawPath(line, color.copy(alpha = beamHaze(wash, alpha, brightness, power, range)),
                style = Stroke(width = width))
        }
    }
    // Fechamento perspectivo da lente longe: preenchimento bem fraco.
    val farCap = Path().apply {
        moveTo(farRing[0].x, farRing[0].y)
        for (pointIndex in 1 until farRing.size) {
            lineTo(farRing[pointIndex].x, farRing[pointIndex].y)
        }
        close()
    }
    // The cap alpha is 1.6 times the far haze, capped at 0.32 for wash and 0.14 otherwise. For a
    // neutral outer cone at full brightness this gives 0.0248 · 1.6 ≈ 0.04.
    d.drawPath(
        farCap,
        color.copy(alpha = (beamHaze(wash, alpha, brightness, power, 1f) * 1.6f)
            .coerceAtMost(if (wash) 0.32f else 0.14f)),
    )
}

/** Alfa do feixe ao longo do comprimento: cai com o quadrado da distância, entre um piso e um teto. */
private fun beamHaze(wash: Boolean, alpha: Float, brightness: Float, power: Float, t: Float): Float {
    // With alpha 0.62, brightness 1 and power 1, t 0 gives 0.5 · 0.62 = 0.31, t 0.4 gives (0.46 ·
    // 0.36 + 0.04) · 0.62 ≈ 0.127, and t 1 gives 0.04 · 0.62 ≈ 0.025. All results are held between
    // 0.008 and the ceiling.
    val fade = (1f - t).coerceIn(0f, 1f)
    val ceiling = if (wash) 0.82f else 0.55f
    return ((0.46f * fade * fade + 0.04f) * alpha * brightness * power).coerceIn(0.008f, ceiling)
}

/**
 * Returns `count` evenly spaced points starting at angle 0. The first point is not repeated at the
 * end, so callers close the shape themselves.
 */
private fun beamCirclePoints(radius: Float, count: Int): List<Pair<Float, Float>> =
    (0 until count).map { k ->
        val angle = k.toFloat() / count * (2f * Math.PI.toFloat())
        cos(angle) * radius to sin(angle) * radius
    }

/**
 * Splits the ring between the two radii into `count` quads, each ordered outer k, outer k+1, inner
 * k+1, inner k, with the last quad wrapping to index 0.
 */
private fun beamAnnulusQuads(
    outerRadius: Float,
    innerRadius: Float,
    count: Int = 18,
): List<List<Pair<Float, Float>>> {
    val outer = beamCirclePoints(outerRadius, count)
    val inner = beamCirclePoints(innerRadius, count)
    return (0 until count).map { k ->
        val next = (k + 1) % count
        listOf(outer[k], outer[next], inner[next], inner[k])
    }
}

/** Polígonos do gobo em coordenadas unitárias (raio ≤ 1), um por furo; o índice segue a ordem de GoboMark. */
internal fun goboParts(gobo: GoboMark): List<List<Pair<Float, Float>>> = when (gobo.ordinal) {
    // Ordinal 0 is a single full disc of 28 points.
    0 -> listOf(beamCirclePoints(1f, 28))
    // Ordinal 1 is a ring from radius 0.55 to 1, made of 18 quads.
    1 -> beamAnnulusQuads(1f, 0.55f)
    // Ordinal 2 is four vertical bars, each 0.24 wide and 1.84 tall, centered at x -0.72, -0.24,
    // 0.24 and 0.72.
    2 -> listOf(-0.72f, -0.24f, 0.24f, 0.72f).map { x ->
        listOf(
            x - 0.12f to -0.92f, x + 0.12f to -0.92f,
            x + 0.12f to 0.92f, x - 0.12f to 0.92f,
        )
    }
    // Ordinal 3 is a ten-point outline that alternates radius 1 and 0.38 every 36°, starting at
    // -90°.
    3 -> listOf(
        (0 until 10).map { k ->
            val r = if (k % 2 == 0) 1f else 0.38f
            val angle = Math.toRadians(k * 36.0 - 90.0)
            cos(angle).toFloat() * r to sin(angle).toFloat() * r
        },
    )
    // Ordinal 4 is a triangle with vertices on the unit circle at -90°, 30° and 150°.
    4 -> listOf(
        (0 until 3).map { k ->
            val angle = Math.toRadians(k * 120.0 - 90.0)
            cos(angle).toFloat() to sin(angle).toFloat()
        },
    )
    // Ordinal 5 is a central circle of radius 0.18 plus six circles of radius 0.15 placed every
    // 60° at distance 0.68.
    5 -> {
        val petals = buildList {
            add((0f to 0f) to 0.18f)
            repeat(6) { idx ->
                val angle = Math.toRadians(idx * 60.0 - 90.0)
                add((cos(angle).toFloat() * 0.68f to sin(angle).toFloat() * 0.68f) to 0.15f)
            }
        }
        petals.map { (pt, r) ->
            beamCirclePoints(r, 10).map { pair -> pair.first + pt.first to pair.second + pt.second }
        }
    }
    // Ordinal 6 is six circles of different sizes at fixed offsets, each a 12-point polygon.
    6 -> {
        val s = listOf(
            (-0.32f to -0.38f) to 0.3f,
            (0.30f to -0.12f) to 0.24f,
            (-0.08f to 0.36f) to 0.28f,
            (0.46f to 0.4f) to 0.16f,
            (-0.55f to 0.22f) to 0.15f,
            (0.12f to -0.62f) to 0.16f,
        )
        s.map { (pt, r) ->
            beamCirclePoints(r, 12).map { pair -> pair.first + pt.first to pair.second + pt.second }
        }
    }
    // Ordinal 7 is four nested rings of 16 quads each, 64 parts in total. Any ordinal above 7
    // throws.
    7 -> {
        listOf(
            1f to 0.82f, 0.68f to 0.52f, 0.4f to 0.26f, 0.16f to 0.05f,
        ).flatMap { (outer, inner) -> beamAnnulusQuads(outer, inner, 16) }
    }
    else -> throw NoWhenBranchMatchedException()
}

/** Haste do yoke: dois braços até a cabeça. */
private fun DrawScope.drawYoke(
    fx: Projector,
    body: Vec3,
    scale: Float,
    color: Color,
    yaw: Float,
    tilt: Float,
    floor: Boolean,
) {
    // The arms lie on a horizontal axis perpendicular to the yaw-only facing, so they stay level
    // whatever the tilt. The neck follows the full aim.
    val towardsFloor = aimDirection(yaw, tilt, floor).normalized()
    val yokeYaw = Math.toRadians(yaw.toDouble())
    val facing = Vec3(sin(yokeYaw).toFloat(), 0f, cos(yokeYaw).toFloat())
    val sky = Vec3(0f, if (floor) -1f else 1f, 0f)
    // The sky vector is flipped for floor fixtures so the cross product gives a consistent
    // sideways axis for both mountings.
    val sideAxis = cross(sky, facing).normalized()
    val armSpan = 0.16f
    val armTop = 0.24f
    val leftArm = fx.of(body + sideAxis * armSpan)
    val rightArm = fx.of(body - sideAxis * armSpan)
    // The neck uses 0.24 along the aim, the same distance used for the head and the beam origin.
    val neck = fx.of(body + towardsFloor * armTop)
    val iron = Color(0xFFB0B0B0)
    drawLine(iron, leftArm, neck, strokeWidth = 4f)
    drawLine(iron, rightArm, neck, strokeWidth = 4f)
    drawCircle(Color(0xFF4A4A4A), scale * 0.2f, neck)
    drawCircle(color, scale * 0.11f, neck)
    drawCircle(iron, scale * 0.11f, neck, style = Stroke(width = 2f))
}

/**
 * Two translucent discs whose alpha scales with the brightest channel, so a fixture that is off
 * draws nothing.
 */
private fun DrawScope.drawAtomicBloom(at: Offset, scale: Float, color: Color) {
    val brightness = maxOf(color.red, color.green, color.blue).coerceIn(0f, 1f)
    if (brightness < 0.004f) return
    drawCircle(color.copy(alpha = brightness * 0.22f), scale * 1.55f, at)
    drawCircle(color.copy(alpha = brightness * 0.45f), scale * 0.85f, at)
}

private fun DrawScope.drawFogPuff(fx: Projector, body: Vec3, scale: Float, color: Color) {
    val brightness = maxOf(color.red, color.green, color.blue).coerceIn(0f, 1f)
    if (brightness < 0.004f) return
    // The puff is always white. The color only sets its opacity, from 0.12 up to 0.40 at full
    // brightness.
    val tint = Color.White.copy(alpha = brightness * 0.28f + 0.12f)
    listOf(0.35f, 0.7f, 1.05f).forEach { ox ->
        drawCircle(tint, scale * (ox * 0.28f + 0.35f), fx.of(body + Vec3(ox * 0.35f, 0.08f * ox, 0f)))
    }
}

/**
 * Draws the body squeezed around `at` according to its base pan and tilt. For unaimed PAR and COB
 * it also adds a lens mark shifted toward where the fixture points. Here `body` is the icon scale,
 * not a position.
 */
private fun DrawScope.drawOnAxis(
    kind: FixtureKind,
    at: Offset,
    body: Float,
    color: Color,
    yaw: Float,
    tilt: Float,
    floor: Boolean,
    aimed: Boolean,
) {
    val tiltRad = Math.toRadians(tilt.toDouble())
    val yawRad = Math.toRadians(yaw.toDouble())
    // O corpo é achatado em torno de `at` conforme pan/tilt, simulando o giro do gabinete.
    val pan = sin(yawRad).toFloat()
    val tiltSpin = sin(tiltRad).toFloat() * (if (floor) -1f else 1f)
    // Yaw 0 leaves the width unchanged, and yaw 90 squeezes it to the 0.32 floor. Tilt squeezes
    // the height by |cos tilt| down to 0.45.
    val pivotW = abs(cos(yawRad).toFloat()).coerceIn(0.32f, 1f)
    val pivotH = abs(cos(tiltRad).toFloat()).coerceIn(0.45f, 1f)
    val context = this.drawContext
    val saved = context.size
    // The transform is undone in `finally` and the draw size restored, so later fixtures are never
    // drawn with this squeeze.
    context.canvas.save()
    try {
        context.transform.scale(pivotW, pivotH, at)
        drawBody(this, kind, at, body, color, aimed)
    } finally {
        context.canvas.restore()
        context.size = saved
    }
    // The lens mark is drawn after the restore, so it is not squeezed. It moves right with
    // sin(yaw), and vertically with sin(tilt), flipped for floor fixtures.
    if (!aimed && (kind == FixtureKind.PAR || kind == FixtureKind.COB)) {
        val eye = Offset(at.x + pan * body * 0.4f, at.y + tiltSpin * body * 0.36f)
        drawCircle(color, body * 0.16f, eye)
        drawCircle(White, body * 0.16f, eye, style = Stroke(width = 2f))
    }
}
