/*
 * Wraps one fixture-type choice as a no-argument callback. Invoking it passes the type list,
 * origin type, text and inverted lists, selected id state and the chosen option's id to
 * fixtureDefaultsPageApplyType.
 */
package com.telratro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telratro.app.show.FixtureType

/**
 * Each instance can be passed wherever a () -> Unit is expected.
 */
internal class FixtureDefaultsApplyAction(
  private val option: FixtureType,
  private val types: List<FixtureType>,
  private val originType: FixtureType,
  private val texts: SnapshotStateList<String>,
  private val inverted: SnapshotStateList<Boolean>,
  private val selectedTypeId: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    fixtureDefaultsPageApplyType(
      types,
      originType,
      texts,
      inverted,
      selectedTypeId,
      option.id,
    )
  }
}
