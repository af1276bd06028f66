package com.telratro.app

/** Os dois eixos do stick: pan e tilt. */
enum class StickAxis { PAN, TILT }

/** Raio da zona morta do stick, em px: dentro dela nenhum eixo anda. */
private const val STICK_DEAD_ZONE = 10f

/** Velocidade com o stick no fim do curso. */
private const val STICK_FULL_DMX_PER_SECOND = 128f

/** O toque caiu sobre o botão do stick ([dx], [dy] a partir do centro)? */
fun stickOnKnob(dx: Float, dy: Float, knobPx: Float): Boolean = dx * dx + dy * dy <= knobPx * knobPx

/** Quanto o dedo andou desde o toque; y cresce para cima. */
fun stickFingerDelta(pressX: Float, pressY: Float, x: Float, y: Float): Pair<Float, Float> = (x - pressX) to (pressY - y)

/** O eixo travado pelo maior deslocamento; nulo dentro da zona morta. */
fun stickAxis(dx: Float, dy: Float): StickAxis? = when {
    dx * dx + dy * dy < STICK_DEAD_ZONE * STICK_DEAD_ZONE -> null
    kotlin.math.abs(dx) >= kotlin.math.abs(dy) -> StickAxis.PAN
    else -> StickAxis.TILT
}

/** Deflexão no eixo, de -1 a 1. */
fun stickRaw(dx: Float, dy: Float, radius: Float, axis: StickAxis): Float =
    ((if (axis == StickAxis.PAN) dx else dy) / radius.coerceAtLeast(1f)).coerceIn(-1f, 1f)

/** Quanto o stick empurra: quadrático, para o ajuste fino perto do centro. */
fun stickAmount(dx: Float, dy: Float, radius: Float, axis: StickAxis): Float =
    stickRaw(dx, dy, radius, axis).let { it * kotlin.math.abs(it) }

/** Passos DMX por segundo para esse empurrão, com sinal. */
fun stickDmxPerSecond(amount: Float): Float = amount * STICK_FULL_DMX_PER_SECOND
