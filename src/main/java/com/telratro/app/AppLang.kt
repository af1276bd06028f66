package com.telratro.app

/** Idiomas da mesa; [code] é o que fica salvo nas preferências. */
enum class AppLang(val code: String) {
    PT("pt"), EN("en"), ES("es");

    companion object {
        /** Código salvo → idioma; desconhecido ou nulo volta ao português. */
        fun from(code: String?): AppLang = entries.firstOrNull { it.code == code } ?: PT
    }
}
