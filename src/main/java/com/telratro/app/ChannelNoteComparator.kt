/*
 * Orders ChannelNote values by their channel field, smallest channel first.
 */
package com.telratro.app

import com.telratro.app.show.ChannelNote

/** Ordena anotações por canal. */
class ChannelNoteComparator : Comparator<ChannelNote> {
    /**
     * Equal channels return zero, so ties are left to the sorting algorithm.
     */
    override fun compare(a: ChannelNote, b: ChannelNote): Int = a.channel.compareTo(b.channel)
}
