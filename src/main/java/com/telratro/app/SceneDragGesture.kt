package com.telratro.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import com.telratro.app.show.SavedScene

import kotlin.math.abs

/**
 * Scene gesture on the scene board, split by what the press does:
 *  • a tap on a saved scene applies it (or, while arming, marks it for
 *    updating; a second tap on the picked scene un-picks it), and the
 *    scene's column becomes the programmer;
 *  • a press that travels past the slop is left to the list's scroll;
 *  • a press held past the timeout becomes a live drag that moves the scene.
 */
internal suspend fun AwaitPointerEventScope.sceneDragGesture(
    columnLists: Map<Int, LazyListState>,
    model: ShowViewModel,
    originNow: State<Offset>,
    framesNow: State<Map<Int, Rect>>,
    scenesNow: State<List<SavedScene>>,
    slop: Float,
    armingNow: State<Boolean>,
    updating: MutableState<String?>,
    pickedNow: State<String?>,
    picked: MutableState<String?>,
    program: MutableIntState,
    programMarked: MutableState<Boolean>,
    drag: MutableState<SceneDrag?>,
) {
    // The Initial pass with requireUnconsumed = false lets this gesture see the press before the
    // scene list's scroll can consume it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // down.position is local to this input area; adding the origin puts it in the same root space
    // as the column frames.
    val root = originNow.value + down.position

    // Which column the press landed in — by horizontal position, anywhere
    // on the column's full height.
    val column = framesNow.value.entries
        .firstOrNull { root.x >= it.value.left && root.x <= it.value.right }
        ?: return
    val columnY = root.y - column.value.top
    if (columnY < 0f) return
    val list = columnLists[column.key] ?: return
    // Only real saves react — empty space and the gap row are left to the
    // list, so the scene list can be scrolled anywhere.
    val item = list.layoutInfo.visibleItemsInfo.firstOrNull {
        it.key != "scene-gap" && columnY >= it.offset && columnY < it.offset + it.size
    } ?: return
    // List item keys are scene ids, so a visible item maps back to its saved scene by key.
    val scene = scenesNow.value.firstOrNull { it.id == item.key } ?: return

    var totalX = 0f
    var totalY = 0f
    var point = down.position

    // "up" for a release, "scroll" for travel past the slop, null when the
    // press is still held at the timeout.
    val wait = withTimeoutOrNull(1_000L) {
        var outcome: String? = null
        while (outcome == null) {
            val change = awaitPointerEvent(PointerEventPass.Initial).changes
                .firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) {
                outcome = "up"
            } else {
                totalX += change.position.x - point.x
                totalY += change.position.y - point.y
                point = change.position
                if (abs(totalX) > slop || abs(totalY) > slop) {
                    outcome = "scroll"
                }
            }
        }
        outcome
    }

    if (wait == "scroll") return
    if (wait == "up") {
        if (armingNow.value) {
            // Arming: the tapped scene is marked for updating.
            updating.value = scene.id
            return
        }
        // A second tap on the picked scene un-picks it; otherwise the scene
        // is applied and its column becomes the programmer.
        if (pickedNow.value == scene.id) {
            picked.value = null
            return
        }
        program.intValue = column.key
        programMarked.value = true
        picked.value = scene.id
        model.applyScene(scene.id)
        return
    }
    if (wait != null) return

    // Drag mode: the drag target follows the finger; the move is committed
    // to the model on release.
    // The drag target appears as soon as the hold times out, before the finger moves again.
    updateDrag(originNow, framesNow, drag, scenesNow, columnLists, scene.id, point)
    while (true) {
        val event = this.awaitPointerEvent(PointerEventPass.Initial)
        // If the pointer disappears, the loop ends and the last drag target is still committed.
        val dragging = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!dragging.pressed) break
        // Consuming each move keeps the list from scrolling under the drag.
        dragging.consume()
        updateDrag(originNow, framesNow, drag, scenesNow, columnLists, scene.id, dragging.position)
    }
    val finished = drag.value
    drag.value = null
    if (finished != null) {
        // Only a changed position is sent to the model.
        val origin = scenesNow.value
            .filter { it.column == scene.column }
            .sortedBy { it.order }
            .indexOfFirst { it.id == scene.id }
        // origin counts the dragged scene, while finished.index does not. Dropping B back between
        // A and C in [A, B, C] gives 1 on both sides, so no move is sent.
        if (finished.column != scene.column || finished.index != origin) {
            model.moveScene(finished.id, finished.column, finished.index)
        }
        program.intValue = finished.column
        programMarked.value = true
        picked.value = finished.id
    }
}
