package com.telratro.app

import androidx.compose.ui.unit.Dp

/**
 * Medidas do console: espacamentos, tamanhos de teclas, tiles, fader, icones,
 * logo, janela e dock, e a quantidade de colunas da paleta e de testers.
 * [phone] indica se as medidas sao as de telefone.
 */
internal data class ConsoleMetrics(
    val phone: Boolean,
    val pagePad: Dp,
    val gap: Dp,
    val key: Dp,
    val listMin: Dp,
    val tileMin: Dp,
    val tileMax: Dp,
    val paletteCols: Int,
    val testers: Int,
    val fader: Dp,
    val menuIcon: Dp,
    val logo: Dp,
    val window: Dp,
    val dock: Dp,
)
