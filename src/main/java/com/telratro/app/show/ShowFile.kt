package com.telratro.app.show

/**
 * Slot lists default to fixed lengths filled with null.
 */
data class ShowFile(
    val types: List<FixtureType>,
    val fixtures: List<Fixture>,
    val scenes: List<SavedScene>,
    val triggers: List<Trigger>,
    val cueIds: List<String>,
    // feste Slots, leere Plätze sind null
    val positions: List<SavedPosition?> = List(POSITION_SLOTS) { null },
    val columnNames: Map<Int, String> = emptyMap(),
    // feste Gruppen-Slots, leere Plätze sind null
    val groups: List<SavedGroup?> = List(GROUP_SLOTS) { null },
    // Grundfläche: Min-/Max-Koordinaten
    val floorMinX: Float = 0f,
    val floorMinY: Float = 0f,
    val floorMaxX: Float = 1f,
    val floorMaxY: Float = 1f,
    val annotations: List<ChannelNote> = emptyList(),
    // Playback-Pads in festen Slots, leere Plätze sind null
    val execPads: List<ExecPad?> = List(EXEC_PAD_SLOTS) { null },
    val houseTypes: List<FixtureType> = emptyList(),
    val houseFixtures: List<Fixture> = emptyList(),
    val routes: List<FixtureRoute> = emptyList()
) {
    /** Typen, die mindestens eine Armatur benutzt, in der Reihenfolge der Armaturen */
    fun includedTypes(): List<FixtureType> {
        // distinct keeps first occurrences, so each type appears where its first fixture stands.
        val used = fixtures.map { it.typeId }.distinct()
        // If two types share an id, the later one in the list wins.
        val byId = types.associateBy { it.id }
        // A fixture whose typeId has no entry in types is dropped here instead of failing.
        return used.mapNotNull { byId[it] }
    }

    /** fixtures of the given type (no type or no match => all) */
    fun visibleFixtures(typeId: String?): List<Fixture> =
        if (typeId == null) fixtures else fixtures.filter { it.typeId == typeId }.ifEmpty { fixtures }
}
