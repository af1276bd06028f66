/*
 * Pairs a name with a list of fixture id strings; duplicates aren't prevented.
 */
package com.telratro.app.show

data class SavedGroup(
    val name: String,
    val fixtureIds: List<String>
)
