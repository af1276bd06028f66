/*
 * Six fixed preset kinds; ordinals follow declaration order, from PRETO.
 */
package com.telratro.app.show

enum class PresetKind { PRETO, ABERTO, VERMELHO, VERDE, AZUL, BRANCO }
