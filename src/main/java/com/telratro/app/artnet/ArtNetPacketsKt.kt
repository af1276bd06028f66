/*
 * Matches poll replies whose short or long name, lowercased with non-alphanumerics removed,
 * contains prox4 or lumikit.
 */
@file:JvmName("ArtNetPacketsKt")

package com.telratro.app.artnet

import java.util.Locale

private fun String.compact(): String = lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

fun ArtPollReply.isLumikitProX4(): Boolean {
    val short = shortName.compact()
    val long = longName.compact()
    return short.contains("prox4") || long.contains("prox4") ||
        short.contains("lumikit") || long.contains("lumikit")
}
