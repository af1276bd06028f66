package com.telratro.app

import com.telratro.app.show.EffectKind

/**
 * What the Inspect page is showing: a colour, a gobo or an effect.
 */
sealed class PaletteInspect {
    /**
     * Data classes compare by value, so equal names count as one selection.
     */
    data class Color(val name: String) : PaletteInspect()
    data class Gobo(val name: String) : PaletteInspect()
    data class Effect(val kind: EffectKind) : PaletteInspect()
}
