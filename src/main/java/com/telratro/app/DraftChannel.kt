package com.telratro.app

import com.telratro.app.show.ChannelDef

/**
 * One channel row in the draft, addressed by a stable [key] rather than by its position.
 */
internal data class DraftChannel(val key: Long, val channel: ChannelDef)
