package com.telratro.app.show

/**
 * Papel de um canal de um fixture.
 */
enum class ChannelRole {
    /**
     * Ordinals follow declaration order, so inserting a role shifts every later role's ordinal.
     */
    DIMMER, RED, GREEN, BLUE, WHITE, AMBER,
    PAN, TILT, STROBE,
    // Correção do strobo.
    STROBE_COR,
    // Canal de velocidade.
    VELOCIDADE,
    // Canal de EFEITO: programas internos do fixture.
    EFEITO,
    // Motor de GOBO (roda de padrões).
    GOBO,
    // Motor de PRISMA.
    PRISM,
    // Rotação / efeito do PRISMA.
    PRISM_ROT,
    FUMACA, VENTILADOR,
    // Efeitos de cor.
    CORES,
    OTHER, RESET
}
