package com.telratro.app.show

/**
 * Nota de um canal: saída, canal, papel e nome.
 */
data class ChannelNote(
    val output: Int,
    val channel: Int,
    val role: ChannelRole,
    val name: String
)
