package com.telratro.app.show

/** Ligação de uma peça do roteiro a uma luz física da casa. */
data class FixtureRoute(val showFixtureId: String, val houseFixtureId: String)
