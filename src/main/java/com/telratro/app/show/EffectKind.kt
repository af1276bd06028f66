/*
 * Names the effect kinds as a closed set; reordering these constants changes each one's ordinal
 * and compareTo order.
 */
package com.telratro.app.show

/** Os 22 efeitos. */
enum class EffectKind {
    ARCO_IRIS, STROBO, PULSO, PERSEGUICAO, PAN, TILT, CIRCULO, ONDA, OITO, CRUZADO, LEQUE, SEGUIDOR,
    CORES_ALEATORIAS, GOBOS_ALEATORIOS, DIMMER_SEQUENCIA, DIMMER_ALEATORIO, DIMMER_PAR_IMPAR,
    STROBO_ALEATORIO, STROBO_CORES, PRISMAS_ALEATORIOS, RITMO, GRADIENTE
}
