/*
 * Stand-in for the Art-Net node, a device (a 4-port PRO X4 on the router's cable): it answers
 * ArtPoll with an ArtPollReply that carries its own IP, name, four output ports and their
 * universes, and keeps the last ArtDmx frame it received on each universe. It binds loopback
 * addresses only. Run by itself it prints what it receives:
 *   ArtNetNode [ip=127.0.0.2] [seconds=60]
 */
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ArtNetNode(
    val ip: String = "127.0.0.2",
    private val shortName: String = "PRO X4 stub",
    private val longName: String = "Art-Net node stand-in (PRO X4)",
    private val universes: IntArray = intArrayOf(0, 1, 2, 4),
    private val log: ((String) -> Unit)? = null,
) : AutoCloseable {
    /**
     * Accepts only a loopback address and throws otherwise, so unlike a node on a real network it
     * can be reached only from the same machine.
     */
    private val address = InetAddress.getByName(ip).also { require(it.isLoopbackAddress) { "loopback only" } }
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        soTimeout = 200
        bind(InetSocketAddress(address, PORT))
    }
    private val frames = ConcurrentHashMap<Int, ByteArray>()
    @Volatile private var running = true
    val polls = AtomicInteger()
    val dmxPackets = AtomicInteger()
    private val thread = Thread(::listen, "artnet-node-stub").apply { isDaemon = true; start() }

    /** The last DMX frame received on [universe], or null before any. */
    fun frame(universe: Int): ByteArray? = frames[universe]?.copyOf()

    private fun listen() {
        val buffer = ByteArray(1024)
        while (running) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: Exception) {
                break
            }
            val data = packet.data.copyOf(packet.length)
            if (packet.length < 12 || String(data, 0, 8, Charsets.US_ASCII) != "Art-Net\u0000") continue
            when ((data[8].toInt() and 0xFF) or ((data[9].toInt() and 0xFF) shl 8)) {
                OP_POLL -> {
                    polls.incrementAndGet()
                    log?.invoke("ArtPoll from ${packet.address.hostAddress}:${packet.port}")
                    val reply = pollReply()
                    socket.send(DatagramPacket(reply, reply.size, packet.address, packet.port))
                }
                OP_DMX -> if (packet.length >= 18) {
                    val universe = (data[14].toInt() and 0xFF) or ((data[15].toInt() and 0x7F) shl 8)
                    val length = ((data[16].toInt() and 0xFF) shl 8) or (data[17].toInt() and 0xFF)
                    val frame = data.copyOfRange(18, minOf(packet.length, 18 + length))
                    // Only the newest frame for each universe is kept for tests to read; nothing
                    // is sent on to DMX ports as a real node would.
                    frames[universe] = frame
                    dmxPackets.incrementAndGet()
                    log?.invoke("ArtDmx universe $universe seq ${data[12].toInt() and 0xFF}: " +
                        frame.withIndex().filter { it.value.toInt() != 0 }
                            .joinToString(" ") { "${it.index + 1}=${it.value.toInt() and 0xFF}" })
                }
            }
        }
    }

    private fun pollReply(): ByteArray {
        val out = ByteArray(239)
        "Art-Net\u0000".toByteArray(Charsets.US_ASCII).copyInto(out)
        out[8] = (OP_POLL_REPLY and 0xFF).toByte()
        out[9] = (OP_POLL_REPLY shr 8).toByte()
        address.address.copyInto(out, 10)
        out[14] = (PORT and 0xFF).toByte()
        out[15] = (PORT shr 8).toByte()
        out[18] = ((universes[0] shr 8) and 0x7F).toByte()
        out[19] = ((universes[0] shr 4) and 0x0F).toByte()
        shortName.toByteArray(Charsets.US_ASCII).take(17).toByteArray().copyInto(out, 26)
        longName.toByteArray(Charsets.US_ASCII).take(63).toByteArray().copyInto(out, 44)
        out[173] = universes.size.toByte()
        universes.forEachIndexed { port, universe ->
            out[174 + port] = 0x80.toByte()
            out[182 + port] = 0x80.toByte()
            out[190 + port] = (universe and 0x0F).toByte()
        }
        return out
    }

    override fun close() {
        running = false
        socket.close()
        thread.join(1_000)
    }

    companion object {
        const val PORT = 6454
        private const val OP_POLL = 0x2000
        private const val OP_POLL_REPLY = 0x2100
        private const val OP_DMX = 0x5000

        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.associate { it.substringBefore('=') to it.substringAfter('=') }
            ArtNetNode(options["ip"] ?: "127.0.0.2", log = ::println).use { node ->
                println("Art-Net node stand-in on ${node.ip}:$PORT")
                Thread.sleep((options["seconds"]?.toLong() ?: 60L) * 1000)
            }
        }
    }
}
