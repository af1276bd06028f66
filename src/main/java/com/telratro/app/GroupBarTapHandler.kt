package com.telratro.app

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.telratro.app.show.SavedGroup

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handles press/release gestures on one of the group-bar buttons:
 *  - **Tap**: selects the group.
 *  - **Hold for 1 s**: opens the group naming dialog.
 *
 * The 1-second threshold is implemented by racing [tryAwaitRelease][PressGestureScope.tryAwaitRelease]
 * (normal lift) against [withTimeoutOrNull] (hold elapsed). If the timeout fires first,
 * the naming dialog is opened and [tryAwaitRelease][PressGestureScope.tryAwaitRelease]
 * is called again to consume the pending pointer-up event — preventing a spurious
 * tap when the user eventually lifts their finger.
 *
 * @param slot       The [SavedGroup] for this button, or `null` when the slot is empty.
 * @param index      Zero-based button index.
 * @param model      The [ShowViewModel] used to select the group on a normal tap.
 * @param groupName  Shared state holding the current name being edited in the dialog.
 * @param naming     Shared state holding the index of the group being named.
 *
 * @see GroupBarTapReleased for the single-gesture release detection.
 */
internal class GroupBarTapHandler(
    private val slot: SavedGroup?,
    private val index: Int,
    private val model: ShowViewModel,
    private val groupName: MutableState<String>,
    private val naming: MutableState<Int>,
) {
    /** Receiver is the [PressGestureScope] for this press — its `tryAwaitRelease` tells us whether the finger lifted before the hold timeout. */
    suspend operator fun PressGestureScope.invoke(offset: Offset) {
        // `null` means the hold timeout fired before the press ended.
        val released = withTimeoutOrNull(1000L) { GroupBarTapReleased(this@invoke)() }
        // The hold outlasted 1000 ms, so take the naming path instead of selecting.
        if (released == null) {
            // An empty slot opens the dialog with a blank name.
            groupName.value = slot?.name ?: ""
            // Set the name first, so the dialog shows that slot's text along with its index.
            naming.value = index
            // Wait for the finger to lift so this press isn't also read as a tap.
            GroupBarTapReleased(this)()
        } else if (released) {
            // A canceled press (`false`) does nothing, so only a clean lift within the hold time
            // selects the group.
            model.selectGroup(index)
        }
    }
}
