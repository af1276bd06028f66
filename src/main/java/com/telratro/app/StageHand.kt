package com.telratro.app

/** A mão do palco: o que o dedo "segura" ao arrastar. */
enum class StageHand { NENHUM, MOVER, ANDAR_X, ANDAR_Y, GIRAR, ANGULAR }
