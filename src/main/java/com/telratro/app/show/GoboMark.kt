package com.telratro.app.show

/** Figura desenhada pelo gobo. */
enum class GoboMark { ABERTO, CIRCULO, BARRAS, ESTRELA, TRIANGULO, PONTOS, QUEBRA, TUNEL }
