package com.telratro.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope

import com.telratro.app.show.Fixture
import com.telratro.app.show.FixtureKind

/**
 * Handler de gestos do palco: arrastar o CÍRCULO DE SEGUIMENTO (que estiver
 * seguindo), mover as bordas do PISO 3D, TOCAR pra acender/localizar e
 * ARRASTAR os aparelhos escolhidos.
 * Lê os estados live (State) a cada evento do pointerInput.
 */
class StageMapGestureHandler(
    private val slop: Float,
    private val onClear: () -> Unit,
    // Estados live capturados pra dentro do pointerInput
    private val liveYawState: State<Float>,
    private val livePitchState: State<Float>,
    private val liveZoomState: State<Float>,
    private val livePanState: State<Offset>,
    private val liveFixturesState: State<List<Fixture>>,
    private val liveKindState: State<(Fixture) -> FixtureKind>,
    private val liveAimsState: State<Map<String, Pair<Int, Int>>>,
    private val liveFollowState: State<Pair<Float, Float>?>,
    private val gestureState: State<StageHand>,
    private val dragFollowState: State<((Float, Float) -> Unit)?>,
    private val endFollowState: State<(() -> Unit)?>,
    private val liveFloorMinXState: State<Float>,
    private val liveFloorMinYState: State<Float>,
    private val liveFloorMaxXState: State<Float>,
    private val liveFloorMaxYState: State<Float>,
    private val changeFloorState: State<((Float, Float, Float, Float) -> Unit)?>,
    private val endFloorState: State<(() -> Unit)?>,
    private val pickedState: State<Set<String>>,
    // Scope pra fn nudge
    private val pointerInputScope: PointerInputScope,
    // Estados draft / commit
    private val draftState: MutableState<Map<String, FixturePose>?>,
    private val poseState: State<(Map<String, FixturePose>) -> Unit>,
    // Estados acender / localizar
    private val litState: State<Set<String>>,
    private val locateState: State<(String) -> Unit>,
    private val toggleState: State<(String) -> Unit>,
) {

    suspend operator fun AwaitPointerEventScope.invoke() {
        val downChange = awaitFirstDown()
        val downPos = downChange.position
        var moved = false
        var multitouch = false
        var working: MutableMap<String, FixturePose>? = null
        // Projetor do gesto usa os estados live: gestos corrigem offset/pan no
        // meio, e um Projector de frame velho reverte a correção (salto).
        val projAtDown = Projector(size.width.toFloat(), size.height.toFloat(), liveYawState.value, livePitchState.value, liveZoomState.value, livePanState.value)
        val handle = placeAll(liveFixturesState.value, liveKindState.value, { White }, projAtDown, liveAimsState.value)
            .minByOrNull { minOf((it.at - downPos).getDistance(), (it.headAt - downPos).getDistance()) }
        val dist = handle?.let { minOf((it.at - downPos).getDistance(), (it.headAt - downPos).getDistance()) } ?: Float.MAX_VALUE
        // A fixture counts as hit within 72 px of its base or its head, whichever is closer.
        val onFixture = handle != null && dist <= 72f
        // O toque caiu perto do círculo de seguimento?
        val follow = liveFollowState.value
        val onCircleGesture = follow != null && (projAtDown.of(floorPoint(follow.first, follow.second)) - downPos).getDistance() <= 120f
        // A fixture under the finger wins over the follow circle.
        if (!onFixture && gestureState.value == StageHand.NENHUM && follow != null && onCircleGesture) {
            // Gesto no CÍRCULO DE SEGUIMENTO (seguindo no 3D): arrastar
            // desliza o centro.
            val startPt = hitFloor(downPos, projAtDown) ?: (follow.first to follow.second)
            dragFollowState.value?.invoke(startPt.first, startPt.second)
            while (true) {
                val ev = awaitPointerEvent()
                val ch = ev.changes.firstOrNull { it.id == downChange.id } ?: break
                if (!ch.pressed) break
                ch.consume()
                // Projetor novo POR PONTO (a câmera pode virar em volta
                // do toque durante o arrasto).
                val p = Projector(size.width.toFloat(), size.height.toFloat(), liveYawState.value, livePitchState.value, liveZoomState.value, livePanState.value)
                hitFloor(ch.position, p)?.let { dragFollowState.value?.invoke(it.first, it.second) }
            }
            endFollowState.value?.invoke()
            return
        }
        if (!onFixture && gestureState.value == StageHand.NENHUM) {
            // Gesto na BORDA do piso: arrasta a borda correspondente.
            val grip = hitFloorEdge(
                downPos,
                projAtDown,
                liveFloorMinXState.value,
                liveFloorMinYState.value,
                liveFloorMaxXState.value,
                liveFloorMaxYState.value
            )
            if (grip != null) {
                // Only the gripped edges change; the others keep their value from the down.
                var minX = liveFloorMinXState.value
                var minY = liveFloorMinYState.value
                var maxX = liveFloorMaxXState.value
                var maxY = liveFloorMaxYState.value
                while (true) {
                    val ev = awaitPointerEvent()
                    val ch = ev.changes.firstOrNull { it.id == downChange.id } ?: break
                    if (!ch.pressed) break
                    ch.consume()
                    val p = Projector(size.width.toFloat(), size.height.toFloat(), liveYawState.value, livePitchState.value, liveZoomState.value, livePanState.value)
                    // If the ray misses the floor, keep the last edges and skip this update.
                    val m = hitFloor(ch.position, p) ?: continue
                    if (grip.minX) minX = m.first
                    if (grip.maxX) maxX = m.first
                    if (grip.minY) minY = m.second
                    if (grip.maxY) maxY = m.second
                    changeFloorState.value?.invoke(minX, minY, maxX, maxY)
                }
                endFloorState.value?.invoke()
                return
            }
        }
        while (true) {
            val ev = awaitPointerEvent()
            // Two or more fingers down at any moment cancel the tap, even if the first finger
            // never moves.
            if (ev.changes.count { it.pressed } >= 2) multitouch = true
            val ch = ev.changes.firstOrNull { it.id == downChange.id } ?: break
            // If another handler already consumed the first finger, treat the gesture as taken
            // (multitouch) so no tap fires on release.
            if (ch.isConsumed) { multitouch = true; break }
            if (!ch.pressed) break
            if (moved || (ch.position - downPos).getDistance() > slop) {
                // Moving past slop with no StageHand mode, or with nothing picked to drag, ends the
                // loop as multitouch, so the release is never read as a tap.
                if (gestureState.value == StageHand.NENHUM || pickedState.value.isEmpty()) { multitouch = true; break }
                val pickedIds = pickedState.value
                if (pickedIds.isNotEmpty()) {
                    // Aparelhos ESCOLHIDOS: arrasta o GRUPO inteiro e
                    // mostra o resultado no draft.
                    ch.consume()
                    // The pose snapshot of the picked fixtures is built once, on the first drag
                    // step, and reused; nudge mutates it in place.
                    val w0 = working ?: liveFixturesState.value.filter { it.id in pickedIds }
                        .associate { it.id to FixturePose(it.lift, it.yaw, it.tilt, it.x, it.y) }
                        .toMutableMap().also { working = it }
                    if (!moved) {
                        moved = true
                        // The first step uses the full offset from the down point so the distance
                        // spent crossing slop is not lost, e.g. slop 8 and first event at 10 px
                        // applies all 10 px.
                        nudge(pointerInputScope, liveYawState, livePitchState, liveZoomState, livePanState,
                            w0, gestureState.value, ch.position - downPos)
                    } else {
                        // After the first step, only the delta since the previous event is
                        // applied, so the same movement is never counted twice.
                        nudge(pointerInputScope, liveYawState, livePitchState, liveZoomState, livePanState,
                            w0, gestureState.value, ch.position - ch.previousPosition)
                    }
                    // Publish a new map each event so the draft never shares the map that nudge
                    // keeps mutating.
                    draftState.value = w0.toMap()
                }
            }
        }
        // Commit only when a group drag happened; the draft is cleared after the poses are handed
        // over.
        working?.let { final ->
            poseState.value.invoke(final)
            draftState.value = null
        }
        if (!moved && !multitouch) {
            // Toque: acende o aparelho; se já está aceso ou escolhido,
            // localiza-o. Toque fora limpa.
            if (handle != null && dist <= 72f) {
                val l = litState.value
                // Toggle only a fixture that is neither lit nor picked; otherwise locate it.
                if (handle.id !in l && handle.id !in pickedState.value) {
                    toggleState.value.invoke(handle.id)
                } else {
                    locateState.value.invoke(handle.id)
                }
            } else {
                onClear()
            }
        }
    }
}
