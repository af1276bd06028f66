/*
 * Emits the color palette tiles inside a FlowRow: one face per supplied swatch, then the
 * random-colors effect tile, then a clear tile. Taps go to the view model, and each inspect
 * callback writes the tapped item into the shared inspect state.
 */
package com.telratro.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import com.telratro.app.show.ColorSwatch
import com.telratro.app.show.EffectKind
import com.telratro.app.show.ShowCatalog

/** Conteúdo do FlowRow: as cores recebidas + efeito de cores aleatórias +
 *  botão de limpar cor. `inspect` recebe o item tocado para inspeção. */
class ColorEffectsFlowContent(
    private val colors: List<ColorSwatch>,
    private val model: ShowViewModel,
    private val tile: Dp,
    private val inspect: MutableState<PaletteInspect>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        for (c in colors) {
            // A swatch is lit when its name appears in the selection's colors, so two swatches
            // sharing a name light together.
            val on = c.name in model.colorsOnSelection()
            // remember is positional in this loop, so keying on c rebuilds a slot's lambdas when a
            // different swatch lands at that index.
            val onApply = remember(model, c) { { model.applyColor(c) } }
            val onInspect = remember(c) { { inspect.value = PaletteInspect.Color(c.name) } }
            ColorFace(c, on, onApply, tile, onInspect)
        }
        EffectFace(
            EffectKind.CORES_ALEATORIAS, ShowCatalog.effectLabel(EffectKind.CORES_ALEATORIAS),
            EffectKind.CORES_ALEATORIAS in model.effectsOnSelection(),
            remember(model) { { model.startEffect(EffectKind.CORES_ALEATORIAS) } },
            tile,
            remember { { inspect.value = PaletteInspect.Effect(EffectKind.CORES_ALEATORIAS) } },
        )
        ClearFace(remember(model) { { model.clearColor() } }, tile)
    }
}
