package com.telratro.app

/** Sub-abas do desk: lista e criação. */
internal enum class TypeDesk { LISTA, CRIAR }
