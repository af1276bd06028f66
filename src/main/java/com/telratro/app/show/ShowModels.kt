package com.telratro.app.show

// Spalten im Pad-Raster
const val EXEC_PAD_COLUMNS = 5
// Anzahl der Positions-Slots
const val POSITION_SLOTS = 60
// Anzahl der Gruppen-Slots
const val GROUP_SLOTS = 20
// Anzahl der Playback-Pad-Slots
const val EXEC_PAD_SLOTS = 10
