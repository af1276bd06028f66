package com.telratro.app.show

/**
 * Como as cores se distribuem entre os aparelhos.
 */
enum class GradientType { INTERCALAR, EXPANDIR, COMPRIMIR, ALTERNAR }
