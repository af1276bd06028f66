package com.telratro.app.show

/** Gatilho nomeado ligado a uma cena. */
data class Trigger(
    val id: String,
    val name: String,
    val sceneId: String,
)
