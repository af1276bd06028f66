/*
 * Captures the arguments for one poolTile call and replays them, in constructor order, whenever
 * the object is invoked as a function taking a Composer and change flags.
 */
package com.telratro.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

class PoolTileCall(
    private val onHold: () -> Unit,
    private val color: Color,
    private val selected: Boolean,
    private val elevation: Dp,
    private val onClick: () -> Unit,
    private val content: @Composable BoxScope.() -> Unit,
    private val index: Int,
    private val cols: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and changed flags arrive with each invocation, while the captured values stay
     * fixed for the instance's lifetime.
     */
    override fun invoke(composer: Composer, changed: Int) {
        poolTile(onHold, color, selected, elevation, onClick, content, index, cols, composer, changed)
    }
}
