/*
 * Draws one program column of the scene board as an item of an enclosing lazy list, showing a
 * header button above that column's ordered scene tiles. All state is shared with the caller
 * through the constructor: the header's tap handler arms the column and selects it as the program,
 * and tiles get their own handlers from sceneTileHandlersWithPlayback. During a drag, the dragged
 * scene is hidden from every column, and a blank slot opens where it would land. Each composition
 * stores the column's LazyListState in columnLists and its on-screen bounds in columnFrames, so
 * outside code can find any column by key or by position.
 */
package com.telratro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telratro.app.show.SavedScene

/** One program column of the scene board: a header button above a
 *  vertical list of the scenes in that [column]. */
internal class ColumnItemContent(
    private val columns: List<Int>,
    private val names: Map<Int, String>,
    private val scenes: List<SavedScene>,
    private val columnLists: MutableMap<Int, LazyListState>,
    private val programMarked: MutableState<Boolean>,
    private val program: MutableIntState,
    private val drag: MutableState<SceneDrag?>,
    private val generatingNow: State<Boolean>,
    private val model: ShowViewModel,
    private val secondsNow: State<Int>,
    private val pauseNow: State<Int>,
    private val selectedProgram: State<Int>,
    private val autoRunning: State<Boolean>,
    private val arming: MutableState<Boolean>,
    private val generating: MutableState<Boolean>,
    private val programName: MutableState<String>,
    private val editingColumn: MutableState<Int?>,
    private val picked: MutableState<String?>,
    private val sceneName: MutableState<String?>,
    private val destination: MutableState<Int?>,
    private val padSlot: MutableState<Int?>,
    private val naming: MutableState<Boolean>,
    private val playback: ScenePlayback?,
    private val columnFrames: MutableState<Map<Int, Rect>>,
    private val heldColumn: MutableState<Int?>,
    private val playbackFrame: MutableLongState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The column key, not the list index, is what scenes, names, frames and list states are
        // keyed by.
        val column = columns[index]
        // When no name is stored, the fallback is one-based, so index 0 shows "Programa 1".
        val title = names[column] ?: "Programa ${index + 1}"
        val marked = programMarked.value && column == program.intValue
        // The dragged scene is filtered out of every column, including the one it came from, so
        // only the gap marks it while the drag lasts.
        val columnScenes = scenes
            .filter { it.column == column && it.id != drag.value?.id }
            .sortedBy { it.order }
        // remember is keyed on the column, so a different column at this index gets a fresh list
        // state, and the current state is written back to columnLists on each composition.
        val listState = remember(column) { LazyListState() }.also {
            columnLists[column] = it
        }
        val dragNow = drag.value
        // Slot where the dragged scene would land; -1 when nothing is dragged over this column.
        val gapSlot = if (dragNow != null && dragNow.column == column) {
            // The drag index is clamped into the valid slots: with 3 scenes, an index of 7 becomes
            // 3 (after the last tile) and -2 becomes 0 (before the first).
            dragNow.index.coerceIn(0, columnScenes.size)
        } else -1
        // Rows hold the scenes with at most one null placeholder; for gapSlot 1 and scenes a, b, c
        // this gives [a, null, b, c].
        val rows = buildList<SavedScene?> {
            columnScenes.forEachIndexed { i, scene ->
                if (i == gapSlot) add(null)
                add(scene)
            }
            // A gap equal to the size means after the last scene, which the loop above never
            // reaches; this also covers a gap in an empty column.
            if (gapSlot == columnScenes.size) add(null)
        }
        // Arming is shared by all columns, so while it is set every header takes the red style,
        // not just the marked one.
        val armed = arming.value
        // Each column has its own header (backlit column-name button) above a
        // vertical list of scene tiles in a recessed housing.
        Row(
            modifier = Modifier.fillParentMaxHeight(),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.width(248.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Column header, rendered above its own scenes.
                Box(
                    modifier = Modifier.fillMaxWidth().height(56.dp).then(
                        if (!armed && !marked) Modifier.backlitGray() else Modifier.backlitRed(),
                    ).pointerInput(column, title, armed, generating.value) {
                        // The handler restarts when the column, the title, arming or generating
                        // changes, but it reads the other state values live at the moment of
                        // release.
                        awaitPointerEventScope {
                            while (true) {
                                val down = awaitPointerEvent()
                                val tapped = down.changes.any {
                                    it.changedToDown() && !it.isConsumed
                                }
                                // Consuming the down keeps handlers beneath from also taking the
                                // tap.
                                if (tapped) down.changes.forEach { it.consume() }
                                var current = down
                                // Waits until every pointer is lifted, so the header acts on
                                // release, not on press.
                                while (current.changes.any { it.pressed }) {
                                    current = awaitPointerEvent()
                                    val released = current.changes.any {
                                        it.changedToUp() && !it.isConsumed
                                    }
                                    if (released) current.changes.forEach { it.consume() }
                                }
                                if (tapped) {
                                    // A tap is dropped entirely while generation or auto-run is
                                    // active, or while a countdown or pause is nonzero.
                                    if (generatingNow.value || generating.value || autoRunning.value) continue
                                    if (secondsNow.value != 0 || pauseNow.value != 0) continue
                                    // This compares against the selection from before
                                    // selectProgram runs; calling the model first could already
                                    // make them equal.
                                    val changed = selectedProgram.value != column
                                    val shouldArm = changed || !arming.value
                                    model.selectProgram(column)
                                    programName.value = title
                                    editingColumn.value = column
                                    // Tapping a different column always arms it, while tapping the
                                    // selected column toggles arming, for example armed becomes
                                    // unarmed with nothing cleared.
                                    if (changed) arming.value = true
                                    else arming.value = shouldArm
                                    // During blackout the column is selected and armed but not
                                    // marked, and the pick and naming state are left as they are.
                                    if (shouldArm && !model.blackout.value) {
                                        program.intValue = column
                                        programMarked.value = true
                                        // Becoming the marked program clears any picked scene,
                                        // pending name, destination and pad slot, and ends naming
                                        // mode.
                                        picked.value = null
                                        sceneName.value = null
                                        destination.value = null
                                        padSlot.value = null
                                        naming.value = false
                                    }
                                }
                            }
                        }
                    }.padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = title,
                        color = White,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Recessed housing for this column's scene stack.
                val frameBorder = if (marked) {
                    // Only the marked program column gets the red outline around its scene
                    // housing.
                    Modifier.border(2.dp, Red, RoundedCornerShape(8.dp))
                } else Modifier
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth()
                        .then(frameBorder).padding(2.dp).recessed(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A column with no scenes and no drag gap gets a plain box instead of a list.
                    if (columnScenes.isEmpty() && gapSlot < 0) {
                        // Empty column with no drag gap: still report its frame
                        // so drops can land on this column.
                        Box(modifier = Modifier.weight(1f).fillMaxWidth().onGloballyPositioned {
                            val rect = it.boundsInRoot()
                            // The map is replaced only when the bounds change, so readers of
                            // columnFrames are not notified on every layout pass.
                            if (columnFrames.value[column] != rect) {
                                columnFrames.value = columnFrames.value + (column to rect)
                            }
                        }.pointerInput(column, model.copiedSceneId.value) {
                            awaitPointerEventScope {
                                while (true) {
                                    val ev = awaitPointerEvent()
                                    if (ev.changes.any { it.changedToDown() && !it.isConsumed }) {
                                        // The column is recorded as held on any unconsumed press,
                                        // and the event is not consumed, so other handlers still
                                        // see it.
                                        heldColumn.value = column
                                    }
                                }
                            }
                        })
                    } else {
                        // The list also reports its bounds, so a column whose list is filled by
                        // only a drag gap stays a drop target.
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxWidth().onGloballyPositioned {
                                val rect = it.boundsInRoot()
                                if (columnFrames.value[column] != rect) {
                                    columnFrames.value = columnFrames.value + (column to rect)
                                }
                            },
                            state = listState,
                        ) {
                            // The placeholder can share the fixed key "scene-gap" because rows
                            // holds at most one null.
                            items(rows, key = { it?.id ?: "scene-gap" }) { scene ->
                                if (scene == null) {
                                    // The gap matches a tile's 96 dp height, so tiles below shift
                                    // by one slot.
                                    Spacer(
                                        modifier = Modifier.fillMaxWidth().height(96.dp).padding(4.dp)
                                            .background(Recess, RoundedCornerShape(8.dp))
                                            .border(1.dp, Rule, RoundedCornerShape(8.dp)),
                                    )
                                    // The placeholder has no handlers, label or trailing spacer.
                                    return@items
                                }
                                // A scene counts as picked when its id equals the shared picked
                                // id, which gives it the red style and white text.
                                val isPicked = picked.value == scene.id
                                val tile = if (isPicked) Modifier.backlitRed() else Modifier.backlitGray()
                                key(scene.id) {
                                    Box(
                                        modifier = Modifier.fillMaxWidth().height(96.dp).then(tile)
                                            .sceneTileHandlersWithPlayback(
                                                item = scene,
                                                picked = picked,
                                                playback = playback,
                                                playbackFrame = playbackFrame,
                                                model = model,
                                            )
                                            .padding(8.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The testTag is attached only to the picked tile, so a
                                        // tag lookup by name finds the scene that is currently
                                        // picked.
                                        Text(
                                            text = scene.name,
                                            color = if (isPicked) White else Cream,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = TextAlign.Center,
                                            overflow = TextOverflow.Ellipsis,
                                            softWrap = false,
                                            maxLines = 2,
                                            modifier = if (isPicked)
                                                Modifier.testTag("scene:${scene.name}") else Modifier,
                                        )
                                    }
                                    // This 4 dp gap follows every tile, the last one included.
                                    Spacer(Modifier.height(4.dp))
                                }
                            }
                        }
                    }
                }
            }
            // This is the 8 dp gutter that separates this column from the next item in the row.
            Spacer(Modifier.width(8.dp).fillMaxHeight())
        }
    }
}
