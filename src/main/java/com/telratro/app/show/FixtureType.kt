/*
 * Describes a fixture model by its channels and kind.
 */
package com.telratro.app.show

/**
 * kind falls back to PAR when omitted.
 */
data class FixtureType(
    val id: String,
    val name: String,
    val channels: List<ChannelDef>,
    val kind: FixtureKind = FixtureKind.PAR,
)
