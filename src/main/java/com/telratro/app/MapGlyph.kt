package com.telratro.app

/**
 * One control glyph painted on the floor map.
 */
internal enum class MapGlyph {
    /**
     * Declaration order fixes each glyph's ordinal and its place in entries.
     */
    CENTER,
    EDIT, LIFT, SLIDE, WALK, YAW, DEPTH, MOUNT, RESET, CANCEL, SAVE,
}
