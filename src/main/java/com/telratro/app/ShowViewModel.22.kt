package com.telratro.app

import com.telratro.app.show.EffectKind

/**
 * Efeitos tratados como um "look": a Perseguição e as variações de dimmer e strobo.
 */
internal val LOOK_EFFECTS = setOf(
    EffectKind.PERSEGUICAO,
    EffectKind.DIMMER_SEQUENCIA, EffectKind.DIMMER_ALEATORIO, EffectKind.DIMMER_PAR_IMPAR,
    EffectKind.STROBO, EffectKind.STROBO_ALEATORIO,
)
