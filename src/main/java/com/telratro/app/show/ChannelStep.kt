package com.telratro.app.show

/**
 * Um degrau de um canal: o nome dele e o DMX desse degrau.
 */
data class ChannelStep(val name: String, val dmx: Int)
