package com.telratro.app.show

/** Camadas de efeito. */
enum class EffectLayer { MOTION, COLOR, DIMMER, STROBE, GOBO, PRISM, RITMO }
