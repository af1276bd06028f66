/*
 * Holds one parsed poll reply. Equality and hashing are overridden because arrays compare by
 * identity by default; here two replies with equal universes arrays compare equal and hash alike.
 */
package com.telratro.app.artnet

data class ArtPollReply(val ip: String, val shortName: String, val longName: String, val universes: IntArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ArtPollReply) return false
        return ip == other.ip && shortName == other.shortName && longName == other.longName &&
            universes.contentEquals(other.universes)
    }

    override fun hashCode(): Int {
        var result = ip.hashCode()
        result = result * 31 + shortName.hashCode()
        result = result * 31 + longName.hashCode()
        result = result * 31 + universes.contentHashCode()
        return result
    }
}
