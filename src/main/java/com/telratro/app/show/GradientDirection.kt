package com.telratro.app.show

/**
 * Para onde o degradê anda. VAI_VOLTA vai e volta.
 */
enum class GradientDirection { ESQUERDA, DIREITA, VAI_VOLTA }
