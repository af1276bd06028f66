package com.telratro.app.show

/** Categoria do aparelho. */
enum class FixtureKind { PAR, COB, MOVER, BEAM, WASH, BEE, ATOMIC, RIBALTA, BRUTE, FUMACA, DIMMER }
