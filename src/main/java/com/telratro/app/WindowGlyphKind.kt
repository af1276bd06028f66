/*
 * Declares three glyph kinds as a plain enum with no behaviour.
 */
package com.telratro.app

enum class WindowGlyphKind { SAIR, CHEIA, JANELA }
