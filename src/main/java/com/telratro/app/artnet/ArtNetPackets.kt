/*
 * Builds and parses Art-Net UDP packets and holds the fixed addresses used to reach the factory
 * node. artPoll and artDmx write the shared eight-byte header into new byte arrays, with opcodes
 * stored low byte first and the protocol version high byte first. parsePollReply checks the same
 * header and opcode before it reads the node's address, names and universes. The IPv4 helpers turn
 * text into addresses and work out subnet broadcasts for poll targets.
 */
package com.telratro.app.artnet

import java.net.Inet4Address
import java.net.InetAddress
import java.nio.ByteBuffer

object ArtNetPackets {
    const val PORT = 6454

    /**
     * The factory node's address, 192.168.0.30, unless the setting `telratro.artnet.node` points it
     * elsewhere, e.g. at a node on this machine.
     */
    val FACTORY_NODE: String = System.getProperty("telratro.artnet.node") ?: "192.168.0.30"

    /**
     * The fixed poll targets: the factory node and its network's broadcast, plus the limited
     * broadcast when no setting moved the node.
     */
    val FACTORY_POLL_TARGETS: List<String> = listOf(FACTORY_NODE, "${prefix24(FACTORY_NODE)}.255") +
        if (System.getProperty("telratro.artnet.node") == null) listOf("255.255.255.255") else emptyList()

    const val PROTOCOL_VERSION = 14
    const val OPCODE_POLL = 0x2000
    const val OPCODE_POLL_REPLY = 0x2100
    const val OPCODE_DMX = 0x5000

    /**
     * The ASCII identifier followed by a NUL, eight bytes that start each packet built here and
     * each reply accepted by parsePollReply.
     */
    private val header = byteArrayOf('A'.code.toByte(), 'r'.code.toByte(), 't'.code.toByte(), '-'.code.toByte(), 'N'.code.toByte(), 'e'.code.toByte(), 't'.code.toByte(), 0.toByte())

    /**
     * A 14-byte poll: header, opcode, version bytes 0 then 14, a flags byte and a final zero byte.
     */
    fun artPoll(): ByteArray {
        val out = ByteArray(14)
        header.copyInto(out, 0)
        writeOpcode(out, OPCODE_POLL)
        out[10] = 0
        out[11] = PROTOCOL_VERSION.toByte()
        out[12] = 0x03
        out[13] = 0
        return out
    }

    fun artDmx(universe: Int, sequence: Int, data: ByteArray): ByteArray {
        require(universe in 0..0x7FFF)
        // Only full 512-byte frames are accepted, so the length written at bytes 16 and 17 is
        // always 0x0200.
        require(data.size == DMX_LENGTH)
        val out = ByteArray(18 + DMX_LENGTH)
        header.copyInto(out, 0)
        writeOpcode(out, OPCODE_DMX)
        out[10] = 0
        out[11] = PROTOCOL_VERSION.toByte()
        // Only the low eight bits of sequence are kept, so 257 is sent as 1.
        out[12] = sequence.toByte()
        out[13] = 0
        // The 15-bit port address is split low byte first, so universe 0x0123 is written as 0x23
        // then 0x01.
        out[14] = (universe and 0xFF).toByte()
        out[15] = ((universe shr 8) and 0x7F).toByte()
        out[16] = 2
        out[17] = 0
        data.copyInto(out, 18, 0, DMX_LENGTH)
        return out
    }

    fun parsePollReply(packet: ByteArray, length: Int, sourceIp: String): ArtPollReply? {
        // A reply shorter than 174 bytes cannot hold the port count at byte 173, so it is
        // rejected, as is a length beyond the buffer or a wrong header.
        if (length < 174 || packet.size < length || !matchesHeader(packet)) return null
        val opcode = (packet[8].toInt() and 0xFF) or ((packet[9].toInt() and 0xFF) shl 8)
        if (opcode != OPCODE_POLL_REPLY) return null

        val ip = "${packet[10].toInt() and 0xFF}.${packet[11].toInt() and 0xFF}.${packet[12].toInt() and 0xFF}.${packet[13].toInt() and 0xFF}"
            .let { value -> if (value == "0.0.0.0") sourceIp else value }
        val shortName = readCString(packet, 26, 18)
        val longName = readCString(packet, 44, 64)
        // At most four ports are read, one universe nibble each, from offset 190 onward.
        val portCount = (packet[173].toInt() and 0xFF).coerceIn(0, 4)
        // Falls back when no ports are listed or the packet ends before byte 190 plus the port
        // count, so four ports need 194 bytes; the copy keeps callers from changing the shared
        // array.
        val universes = if (portCount == 0 || length < 174 + portCount + 16) {
            FACTORY_UNIVERSES.copyOf()
        } else {
            // Example: net 0, sub-net 1 and a port nibble of 2 give port address 0x012, which is
            // 18.
            val netSwitch = packet[18].toInt() and 0x7F
            val subSwitch = packet[19].toInt() and 0x0F
            // Port address = net (7 bits) | sub-net (4 bits) | per-port universe nibble
            IntArray(portCount) { index ->
                val swOut = packet[190 + index].toInt() and 0x0F
                (netSwitch shl 8) or (subSwitch shl 4) or swOut
            }
        }
        return ArtPollReply(ip, shortName, longName, universes)
    }

    private fun writeOpcode(packet: ByteArray, opcode: Int) {
        packet[8] = (opcode and 0xFF).toByte()
        packet[9] = ((opcode shr 8) and 0xFF).toByte()
    }

    private fun matchesHeader(packet: ByteArray): Boolean {
        if (packet.size < header.size) return false
        for (i in header.indices) {
            if (packet[i] != header[i]) return false
        }
        return true
    }

    fun parseIpv4(text: String): Inet4Address? {
        val parts = text.trim().split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        for (i in 0 until 4) {
            val value = parts[i].toIntOrNull() ?: return null
            if (value !in 0..255) return null
            bytes[i] = value.toByte()
        }
        return InetAddress.getByAddress(bytes) as Inet4Address
    }

    fun broadcastAddress(address: Inet4Address, prefixLength: Int): InetAddress {
        val ip = ByteBuffer.wrap(address.address).int
        val hostBits = (32 - prefixLength).coerceIn(0, 32)
        val mask = if (hostBits == 32) 0 else (-1 shl hostBits)
        val broadcast = ip or mask.inv()
        return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(broadcast).array())
    }

    fun prefix24(ip: String): String? {
        val parts = ip.split('.')
        return if (parts.size == 4) parts.take(3).joinToString(".") else null
    }

    /**
     * Reads at most size bytes as ASCII, stopping at the first NUL or at the end of the packet.
     */
    private fun readCString(packet: ByteArray, offset: Int, size: Int): String {
        val end = (offset + size).coerceAtMost(packet.size)
        var cut = offset
        while (cut < end && packet[cut].toInt() != 0) cut++
        return packet.copyOfRange(offset, cut).toString(Charsets.US_ASCII)
    }

    /**
     * Universes assumed when a reply lists no ports of its own; parsePollReply hands out copies.
     */
    val FACTORY_UNIVERSES = intArrayOf(0, 1, 2, 4)
    const val DMX_LENGTH = 512
}
