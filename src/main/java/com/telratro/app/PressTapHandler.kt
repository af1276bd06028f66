package com.telratro.app

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The body of the press/tap/hold gesture detector for a Play tile.
 */
internal suspend fun PressGestureScope.pressTap(
    title: String,
    column: Int,
    model: ShowViewModel,
    programName: MutableState<String>,
    editingColumn: MutableState<Int?>,
    arming: MutableState<Boolean>,
    generatingNow: State<Boolean>,
    secondsNow: State<Int>,
    pauseNow: State<Int>,
    generating: MutableState<Boolean>,
    program: MutableIntState,
    programMarked: MutableState<Boolean>,
    picked: MutableState<String?>,
    sceneName: MutableState<String?>,
    destination: MutableState<Int?>,
    padSlot: MutableState<Int?>,
    naming: MutableState<Boolean>,
    selectedProgram: State<Int>,
    autoRunning: State<Boolean>,
    offset: Offset,
) {
    // Null means still pressed after 1000 ms (a hold), true means released (a tap), and false
    // means cancelled, which does nothing.
    val held = withTimeoutOrNull(1000L) { tryAwaitRelease() }
    if (held == null) { // Hold: start editing this column
        programName.value = title
        editingColumn.value = column
        // Stays in this press until the finger lifts.
        tryAwaitRelease()
    } else if (held) { // Tap: capture or choose a look
        if (arming.value) {
            if (generatingNow.value) {
                // Capture this column immediately under a generated name.
                val name = model.nextGeneratedName()
                val ok = model.saveScene(name, column, secondsNow.value, pauseNow.value, true)
                // If the save fails, arming stays on and no selection changes.
                if (ok) {
                    arming.value = false
                    generating.value = false
                    program.intValue = column
                    programMarked.value = true
                    // The selection follows whichever scene the model made active after saving.
                    picked.value = model.activeScene.value
                }
            } else { // Name it to keep, off this column
                // The naming dialog opens blank, aimed at this column with no pad slot.
                sceneName.value = ""
                destination.value = column
                padSlot.value = null
                naming.value = true
            }
        } else {
            // A tap counts as new on another column, or on this one while it is unmarked.
            val isNew = column != selectedProgram.value || !programMarked.value
            program.intValue = column
            programMarked.value = true
            picked.value = null
            // Switching to a different column starts it only while Auto is running.
            if (isNew && autoRunning.value) {
                model.startSceneAuto(column, null)
            }
        }
    }
}
