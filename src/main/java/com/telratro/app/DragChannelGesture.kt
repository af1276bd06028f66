/*
 * Lets a pointer drag one channel row up or down in the shared draft list, one slot at a time.
 * Each gesture sets draggingKey to the row, adds vertical travel to dragOffset, and swaps the row
 * with its neighbour whenever the offset passes a full rowPx. When the gesture ends, a coroutine
 * in scope animates the leftover offset to zero and then clears draggingKey.
 */
package com.telratro.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

// Drag-to-reorder behavior
internal class DragChannelGesture(
    private val item: DraftChannel,
    private val draft: SnapshotStateList<DraftChannel>,
    private val rowPx: Float,
    private val scope: CoroutineScope,
    private val draggingKey: MutableState<Long?>,
    private val dragOffset: MutableFloatState
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(pointerInputScope: PointerInputScope) {
        pointerInputScope.awaitEachGesture {
                                        // With requireUnconsumed false, a press already consumed
                                        // by another handler still starts a drag.
                                        val down = awaitFirstDown(requireUnconsumed = false)
                                        down.consume()
                                        // A settle still running from the last drag would write
                                        // over this one, so it ends here.
                                        scope.coroutineContext[Job]?.cancelChildren()
                                        // The offset starts at zero so it counts only this
                                        // gesture's travel.
                                        draggingKey.value = item.key
                                        dragOffset.floatValue = 0f
                                        try {
                                            while (true) {
                                                val event = awaitPointerEvent()
                                                val change = event.changes.firstOrNull { it.id == down.id }
                                                // Only the pointer that started the gesture is
                                                // followed; the loop ends when it lifts or stops
                                                // being reported.
                                                if (change == null || !change.pressed) break
                                                val delta = change.position.y - change.previousPosition.y
                                                change.consume()
                                                dragOffset.floatValue += delta
                                                // The index is looked up again on each event because
                                                // the swaps move the item; it is -1 once the key has
                                                // left the list, and then no reordering happens.
                                                var index = draft.indexOfFirst { it.key == item.key }
                                                if (index >= 0) {
                                                    // With rowPx 50 and offset 120, the item moves two
                                                    // slots down and 20 is left; at the last index the
                                                    // extra offset is kept.
                                                    while (dragOffset.floatValue > rowPx && index < draft.lastIndex) {
                                                        val moved = draft.removeAt(index)
                                                        draft.add(index + 1, moved)
                                                        dragOffset.floatValue -= rowPx
                                                        index += 1
                                                    }
                                                    // This is the upward case: an offset of -120 moves
                                                    // the item two slots up and leaves -20.
                                                    while (dragOffset.floatValue < -rowPx && index > 0) {
                                                        val moved = draft.removeAt(index)
                                                        draft.add(index - 1, moved)
                                                        dragOffset.floatValue += rowPx
                                                        index -= 1
                                                    }
                                                }
                                            }
                                        } finally {
                                            // The leftover offset is read now, even on
                                            // cancellation, so the settle starts where the row was
                                            // let go.
                                            val start = dragOffset.floatValue
                                            scope.launch {
                                                val anim = Animatable(start)
                                                anim.animateTo(0f, tween(160)) {
                                                    dragOffset.floatValue = value
                                                }
                                                // If the next drag cancels this coroutine first,
                                                // these lines are skipped and that drag resets both
                                                // values itself.
                                                draggingKey.value = null
                                                dragOffset.floatValue = 0f
                                            }
                                        }
                                    }
    }
}
