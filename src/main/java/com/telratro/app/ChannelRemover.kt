/*
 * Removes from the draft list every channel whose key matches the given item's key, when invoked.
 */
package com.telratro.app

import androidx.compose.runtime.snapshots.SnapshotStateList

// Channel remover
internal class ChannelRemover(
    private val draft: SnapshotStateList<DraftChannel>,
    private val item: DraftChannel,
) : () -> Unit {
    override fun invoke() {
        draft.removeAll { it.key == item.key }
    }
}
