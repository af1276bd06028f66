/*
 * Stores a scene's level lists keyed by string, with placement and timing; seconds defaults to
 * six, pause to zero.
 */
package com.telratro.app.show

data class SavedScene(
    val id: String,
    val name: String,
    val levels: Map<String, List<Int>>,
    val column: Int = 0,
    val order: Int = 0,
    val seconds: Int = 6,
    val pause: Int = 0,
    val effects: List<EffectKind> = emptyList(),
    val effectFixtures: List<String> = emptyList()
)
