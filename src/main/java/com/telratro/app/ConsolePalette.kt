package com.telratro.app

import androidx.compose.ui.graphics.Color

/* As cores das teclas iluminadas, do quadro de cenas e do palco 3D. */
val White = white
val Red = red
val Green = green
/** Texto de uma cena não escolhida. */
val Cream = Color(0xFFE9DDBF)
/** Fundo do alojamento rebaixado. */
val Recess = Color(0xFF0B0B0B)
/** Filete das bordas. */
val Rule = Color(0xFF3C3C3C)
