/*
 * Decides what a press on an exec pad does. A hold of one second starts renaming the pad, and a
 * release saves to the pad when saving is armed, otherwise it toggles the pad. A false result from
 * ExecPadReleased ends the press with no action.
 */
package com.telratro.app

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.telratro.app.show.ExecPad
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PressGestureScope.handleExecPadPress(
  offset: Offset,
  slot: ExecPad?,
  index: Int,
  saveArmed: Boolean,
  onSaveToPad: ((Int) -> Unit)?,
  model: ShowViewModel,
  padName: MutableState<String>,
  naming: MutableState<Int>,
) {
  val holdMs = 1000L
  // withTimeoutOrNull returns null if the pointer is still down after holdMs, which marks the
  // press as a hold.
  val released = withTimeoutOrNull(holdMs) { ExecPadReleased(this@handleExecPadPress)() }
  if (released == null) {
    // Hold-to-rename: start editing from the pad's current name.
    padName.value = slot?.name ?: ""
    naming.value = index
    // Waits for the finger to lift before returning.
    ExecPadReleased(this)()
    return
  }
  if (!released) return
  if (saveArmed && onSaveToPad != null) {
    onSaveToPad(index)
    return
  }
  model.toggleExecPad(index)
}
