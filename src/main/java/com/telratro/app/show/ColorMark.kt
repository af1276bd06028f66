package com.telratro.app.show

/** As 13 formas que marcam uma cor. */
enum class ColorMark {
    /**
     * Thirteen shapes here; the header's count must change with this list.
     */
    BLOCO, ARO, GOTA, SOL, FOLHA, ONDA, LOSANGO, ESTRELA, CRUZ, RAIO, CORACAO, QUADRO, LUA
}
