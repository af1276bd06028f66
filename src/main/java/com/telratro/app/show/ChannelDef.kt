package com.telratro.app.show

/** Um canal do fixture: qual o papel e quais passos ele tem. */
data class ChannelDef(
    val name: String,
    val role: ChannelRole,
    // Passos do canal, cada um com o DMX dele.
    val steps: List<ChannelStep> = emptyList()
)
