/*
 * Emits the gobo palette tiles inside a FlowRow: one face per catalog gobo, then the random-gobos
 * and random-prisms effect tiles, then a clear tile. Taps go to the view model, and inspect
 * callbacks store the tapped item in the shared inspect state.
 */
package com.telratro.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import com.telratro.app.show.EffectKind
import com.telratro.app.show.ShowCatalog

/** Conteúdo do FlowRow: todos os gobos do catálogo + efeitos de gobos e
 *  prismas aleatórios + botão de limpar gobo. */
class GoboEffectsFlowContent(
    private val model: ShowViewModel,
    private val tile: Dp,
    private val inspect: MutableState<PaletteInspect>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        // The gobo list comes from the catalog rather than a constructor argument, so every
        // instance reads the same list.
        for (g in ShowCatalog.gobos) {
            val on = g.name in model.gobosOnSelection()
            val onApply = remember(model, g) { { model.applyGobo(g) } }
            // Keyed only on g, this lambda is reused across recompositions while the same gobo
            // holds this loop position.
            val onInspect = remember(g) { { inspect.value = PaletteInspect.Gobo(g.name) } }
            GoboFace(g.name, g.mark, on, onApply, tile, onInspect)
        }
        // The key-less remember builds this inspect lambda once for the slot, since it captures
        // only a fixed effect kind and the inspect state.
        EffectFace(
            EffectKind.GOBOS_ALEATORIOS, ShowCatalog.effectLabel(EffectKind.GOBOS_ALEATORIOS),
            EffectKind.GOBOS_ALEATORIOS in model.effectsOnSelection(),
            remember(model) { { model.startEffect(EffectKind.GOBOS_ALEATORIOS) } },
            tile,
            remember { { inspect.value = PaletteInspect.Effect(EffectKind.GOBOS_ALEATORIOS) } },
        )
        EffectFace(
            EffectKind.PRISMAS_ALEATORIOS, ShowCatalog.effectLabel(EffectKind.PRISMAS_ALEATORIOS),
            EffectKind.PRISMAS_ALEATORIOS in model.effectsOnSelection(),
            remember(model) { { model.startEffect(EffectKind.PRISMAS_ALEATORIOS) } },
            tile,
            remember { { inspect.value = PaletteInspect.Effect(EffectKind.PRISMAS_ALEATORIOS) } },
        )
        ClearFace(remember(model) { { model.clearGobo() } }, tile)
    }
}
