package com.telratro.app.show

/** Um PAD do executor: nome + os níveis + os efeitos. */
data class ExecPad(
    // Nome do pad; vazio por padrão.
    val name: String = "",
    // Níveis por id de grupo.
    val levels: Map<String, List<Int>> = emptyMap(),
    val effects: List<EffectKind> = emptyList(),
    val effectFixtures: List<String> = emptyList()
)
