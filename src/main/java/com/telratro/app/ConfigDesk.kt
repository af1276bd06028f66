package com.telratro.app

/** Seções da configuração. */
enum class ConfigDesk { REDE, PROJETO, TIPOS, TESTE, IDIOMA }
