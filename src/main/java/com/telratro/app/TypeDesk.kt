package com.telratro.app

/** Sub-abas do desk: lista e criação. */
private enum class TypeDesk { LISTA, CRIAR }
