package com.telratro.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import com.telratro.app.show.SavedScene

/**
 * Pointer input for the Play scene board: runs the board's gesture handler
 * once for every gesture.
 */
internal suspend fun PointerInputScope.sceneBoardPointerInput(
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
    // awaitEachGesture restarts the handler after each gesture ends, so state from one drag never
    // carries into the next.
    awaitEachGesture(
        sceneBoardGesture(
            columnLists, model, originNow, framesNow, scenesNow, slop,
            armingNow, updating, pickedNow, picked, program, programMarked, drag
        )
    )
}

/**
 * Which insertion slot a column's current touch point falls into: above the
 * midpoint of the row currently there gives that row's index, and anything past
 * the last row gives the end.
 */
private fun insertionIndex(
    columnLists: Map<Int, LazyListState>,
    column: Int,
    yPx: Float,
    rows: List<SavedScene>,
    draggingId: String?,
): Int {
    // A touch at or above the column's top always inserts first.
    if (yPx <= 0f) return 0
    // A column with no list state appends at the end.
    val s = columnLists[column] ?: return rows.size
    // Gap spacer items are dropped so they never count as rows or midpoints.
    val visible = s.layoutInfo.visibleItemsInfo
        .filter { it.key != "scene-gap" }
    if (visible.isEmpty()) return 0

    for (item in visible) {
        // Example: a row at offset 120 with size 80 has its midpoint at 160, so y 150 picks that
        // row's slot.
        val mid = item.offset + item.size / 2f
        if (yPx < mid) {
            // A visible item without a String key sends the scene to the end.
            val id = item.key as? String ?: return rows.size
            if (id == draggingId) {
                // The dragged row currently sits on this half — treat it as in
                // place so indices stay stable while it hovers over itself. While it is still in
                // the list there is no gap, so its list index counts every row above it, including
                // rows scrolled off.
                return item.index.coerceIn(0, rows.size)
            }
            // An id missing from rows also falls back to the end.
            return rows.indexOfFirst { it.id == id }.let { if (it < 0) rows.size else it }
        }
    }
    return rows.size
}

/**
 * Hit-test the pointer against each column's frame and move the dragged scene
 * toward the slot it now covers.
 */
internal fun updateDrag(
    originNow: State<Offset>,
    framesNow: State<Map<Int, Rect>>,
    drag: MutableState<SceneDrag?>,
    scenesNow: State<List<SavedScene>>,
    columnLists: Map<Int, LazyListState>,
    draggingId: String,
    local: Offset,
) {
    // Adding the origin converts the board-local pointer into the same coordinate space as the
    // column frames.
    val root = originNow.value + local
    val frames = framesNow.value
    // Live column geometry comes first; outside every column, keep the drag's
    // current column.
    val column = frames.entries.firstOrNull { root.x in it.value.left..it.value.right }?.key
        ?: drag.value?.column
        ?: return
    // If the kept column has no frame any more, the drag is left unchanged.
    val frame = frames[column] ?: return

    // The y value is relative to the column's top, the same space insertionIndex compares with
    // item offsets.
    val dropY = root.y - frame.top
    // The dragged scene is excluded, so the index counts only the other rows in order.
    val rows = scenesNow.value.filter { it.column == column && it.id != draggingId }.sortedBy { it.order }
    val idx = insertionIndex(columnLists, column, dropY, rows, draggingId)
    drag.value = SceneDrag(draggingId, local, column, idx)
}

/** One gesture of the scene board: the tap, scroll or drag of [sceneDragGesture]. */
internal fun sceneBoardGesture(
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
): suspend AwaitPointerEventScope.() -> Unit = {
    sceneDragGesture(
        columnLists, model, originNow, framesNow, scenesNow, slop,
        armingNow, updating, pickedNow, picked, program, programMarked, drag
    )
}
