/*
 * Defines a fixed set of five named slot values.
 */
package com.telratro.app.show

enum class RhythmSlot { PAR_IMPAR, CHEIO, STROBE, ALEATORIO, STROBE_ALEATORIO }
