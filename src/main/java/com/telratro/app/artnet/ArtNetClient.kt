/*
 * Streams Art-Net DMX frames for four outputs over the tablet's Wi-Fi and listens for ArtPollReply
 * packets from nodes. A caller first runs prepare to resolve the Wi-Fi network, local IPv4,
 * destination and poll targets into a WifiEndpoint, then passes it to start. start binds the
 * process to that network, opens a UDP socket and launches two threads: a sender that polls every
 * 3 s and resends each armed frame about every 33 ms, and a receiver that parses replies and posts
 * new ones to the main thread. Frame buffers, armed flags and sequence counters are shared between
 * callers and the sender under framesLock. stop releases the threads, socket, multicast lock and
 * network binding, and start calls it first.
 */
package com.telratro.app.artnet

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * onNode is always invoked on the main looper, and only for a reply that differs from the one
 * received just before it.
 */
class ArtNetClient(
    context: Context,
    private val onNode: (ArtPollReply) -> Unit,
) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    private val framesLock = Any()

    /**
     * One DMX buffer per output; outside the lock, callers only ever get copies.
     */
    private val frames = Array(OUTPUTS) { ByteArray(ArtNetPackets.DMX_LENGTH) }

    /**
     * An output is streamed only once it is armed; writeFrame, setChannel, assume and blackout set
     * the flag, and nothing in this class clears it.
     */
    private val armed = BooleanArray(OUTPUTS)

    private val sequences = IntArray(OUTPUTS)

    /**
     * Volatile because the receiver thread replaces the array while the sender and callers read
     * it.
     */
    @Volatile
    private var universes = ArtNetPackets.FACTORY_UNIVERSES.copyOf()

    private var socket: DatagramSocket? = null
    private var sender: Thread? = null
    private var receiver: Thread? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var endpoint: WifiEndpoint? = null
    private var lastReply: ArtPollReply? = null
    /**
     * Zero makes the first sendPollIfDue after start poll at once.
     */
    private var nextPollAt = 0L
    /**
     * Incremented by every start, so callbacks posted by an earlier session can recognise
     * themselves as stale.
     */
    private var session = 0

    @Volatile private var running = false
    @Volatile private var transmit = false

    fun frame(output: Int): ByteArray = synchronized(framesLock) {
        frames[output].copyOf()
    }

    fun universes(): IntArray = universes.copyOf()

    fun isArmed(output: Int): Boolean = synchronized(framesLock) { armed[output] }

    /**
     * Opens no socket. Every failure throws IllegalStateException carrying a user-facing message,
     * so the caller can show it directly.
     */
    fun prepare(targetIp: String, broadcast: Boolean): WifiEndpoint {
        val network = wifiNetwork()
            ?: throw IllegalStateException("Conecte o tablet na Wi-Fi do roteador onde a PRO X4 está no cabo.")
        val properties = connectivityManager().getLinkProperties(network)
            ?: throw IllegalStateException("A Wi-Fi não informou o endereço do tablet.")
        val address = properties.linkAddresses
            .firstOrNull { it.address is Inet4Address }
            ?: throw IllegalStateException("A Wi-Fi do tablet não tem endereço IPv4.")

        val local = address.address as Inet4Address
        val localIp = local.hostAddress
            ?: throw IllegalStateException("Endereço IPv4 do tablet indisponível.")
        val subnetBroadcast = ArtNetPackets.broadcastAddress(local, address.prefixLength)
        val destination = if (broadcast) {
            subnetBroadcast
        } else {
            ArtNetPackets.parseIpv4(targetIp)
                ?: throw IllegalStateException("IP inválido. O padrão de fábrica da PRO X4 é 192.168.0.30.")
        }
        // The set drops duplicates, e.g. in broadcast mode destination equals subnetBroadcast and
        // is polled once; factory targets that fail to parse are skipped.
        val pollTargets = buildSet {
            add(destination)
            add(subnetBroadcast)
            ArtNetPackets.FACTORY_POLL_TARGETS.forEach { ArtNetPackets.parseIpv4(it)?.let(::add) }
        }.toList()
        // The warning only compares /24 prefixes; in broadcast mode no target is passed.
        val warning = subnetWarning(localIp, if (broadcast) null else targetIp.trim())
        return WifiEndpoint(network, localIp, destination, pollTargets, warning)
    }

    /**
     * Binding the process to target.network routes the new socket over that Wi-Fi even if another
     * network is the default.
     */
    fun start(target: WifiEndpoint, sendDmx: Boolean = true) {
        stop()
        session += 1
        lastReply = null
        transmit = sendDmx
        connectivityManager().bindProcessToNetwork(target.network)
        try {
            socket = DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                // A 500 ms timeout keeps receive from blocking forever, so the receiver rechecks
                // running at least twice a second.
                soTimeout = 500
                try {
                    bind(InetSocketAddress(ArtNetPackets.PORT))
                } catch (_: Exception) {
                    // Android closes a socket whose bind failed, so this one is closed and a new
                    // one takes a random port; packets sent to 6454 no longer reach it.
                    close()
                }
            }.takeUnless { it.isClosed } ?: DatagramSocket(0).apply { broadcast = true; soTimeout = 500 }
            endpoint = target
            running = true
            nextPollAt = 0L
            // Android Wi-Fi can filter broadcast and multicast frames unless a multicast lock is
            // held, which would hide poll replies sent to the subnet broadcast.
            acquireMulticastLock()
            sender = Thread({ sendLoop() }, "artnet-tx").also(Thread::start)
            receiver = Thread({ receiveLoop() }, "artnet-rx").also(Thread::start)
        } catch (error: Exception) {
            stop()
            throw error
        }
    }

    fun stop() {
        // Flags are cleared first so both loops exit. Interrupting cuts the sender's sleep short,
        // and closing the socket makes a blocked receive throw. Each join then waits at most 1 s.
        running = false
        transmit = false
        lastReply = null
        sender?.interrupt()
        receiver?.interrupt()
        socket?.close()
        sender?.join(1_000)
        receiver?.join(1_000)
        sender = null
        receiver = null
        socket = null
        endpoint = null
        multicastLock?.release()
        multicastLock = null
        connectivityManager().bindProcessToNetwork(null)
    }

    /**
     * Sends nothing itself; the sender thread picks up the new frame on its next tick if transmit
     * is on.
     */
    fun writeFrame(output: Int, values: ByteArray) {
        checkOutput(output)
        require(values.size == ArtNetPackets.DMX_LENGTH)
        synchronized(framesLock) {
            armed[output] = true
            values.copyInto(frames[output])
        }
    }

    /**
     * Besides the periodic stream, a change is sent immediately when transmitting, so a single
     * fader move is not delayed up to 33 ms.
     */
    fun setChannel(output: Int, channel: Int, value: Int) {
        checkOutput(output)
        require(channel in 0 until ArtNetPackets.DMX_LENGTH)
        require(value in 0..255)
        synchronized(framesLock) {
            armed[output] = true
            frames[output][channel] = value.toByte()
        }
        if (transmit) sendOutput(output)
    }

    /**
     * Arms an output without touching its data, so whatever the buffer holds, zeros by default,
     * starts streaming.
     */
    fun assume(output: Int) {
        checkOutput(output)
        synchronized(framesLock) { armed[output] = true }
        if (transmit) sendOutput(output)
    }

    fun blackout() {
        synchronized(framesLock) {
            repeat(OUTPUTS) { output ->
                armed[output] = true
                frames[output].fill(0)
            }
        }
        if (transmit) repeat(OUTPUTS, ::sendOutput)
    }

    /**
     * Arrays with fewer than OUTPUTS entries are ignored; longer ones keep only their first four
     * universes.
     */
    fun applyDiscoveredUniverses(universes: IntArray) {
        if (universes.size >= OUTPUTS) {
            this.universes = universes.copyOf(OUTPUTS)
        }
    }

    /**
     * Paces to roughly 30 frames per second: if a pass took 5 ms it sleeps 28 ms, and if it took
     * 33 ms or more it loops at once. Exceptions are swallowed while running so one failed send
     * does not end the stream.
     */
    private fun sendLoop() {
        while (running) {
            val started = System.nanoTime()
            try {
                sendPollIfDue()
                if (transmit) {
                    repeat(OUTPUTS) { output ->
                        val shouldSend = synchronized(framesLock) { armed[output] }
                        if (shouldSend) sendOutput(output)
                    }
                }
            } catch (_: Exception) {
                if (!running) break
            }
            val elapsedMs = (System.nanoTime() - started) / 1_000_000
            val sleepMs = FRAME_PERIOD_MS - elapsedMs
            if (sleepMs > 0) {
                try {
                    Thread.sleep(sleepMs)
                } catch (_: InterruptedException) {
                    if (!running) break
                }
            }
        }
    }

    private fun receiveLoop() {
        val buffer = ByteArray(1_024)
        val datagram = DatagramPacket(buffer, buffer.size)
        while (running) {
            try {
                // receive shrinks length to the datagram's size, so it is reset each time or a
                // later, longer packet would be cut.
                datagram.length = buffer.size
                socket?.receive(datagram) ?: break
                // Copied because buffer is reused by the next receive.
                val packet = datagram.data.copyOfRange(0, datagram.length)
                val sender = datagram.address?.hostAddress ?: continue
                val reply = ArtNetPackets.parsePollReply(packet, packet.size, sender) ?: continue
                // Comparison uses ArtPollReply equality, so a node answering every poll
                // identically triggers onNode only once in a row.
                if (reply == lastReply) continue
                lastReply = reply
                applyDiscoveredUniverses(reply.universes)
                // The session is captured now and compared on the main thread, since a restart may
                // happen before the post runs.
                val sessionId = session
                // Replies from an earlier session are dropped once the client was restarted.
                main.post {
                    if (sessionId == session && running) onNode(reply)
                }
            } catch (_: SocketTimeoutException) {
            } catch (_: SocketException) {
                if (!running) break
            } catch (_: Exception) {
                if (!running) break
            }
        }
    }

    /**
     * Uses wall-clock time; after a poll the next is due POLL_PERIOD_MS later, e.g. a poll at t=10
     * 000 schedules the next at 13 000.
     */
    private fun sendPollIfDue() {
        val now = System.currentTimeMillis()
        if (now < nextPollAt) return
        nextPollAt = now + POLL_PERIOD_MS
        val targets = endpoint?.pollTargets ?: return
        val poll = ArtNetPackets.artPoll()
        targets.forEach { send(poll, it) }
    }

    private fun sendOutput(output: Int) {
        val target = endpoint?.destination ?: return
        // The universe is read outside the lock; the volatile array reference keeps the read
        // consistent.
        val universe = universes[output]
        // Incrementing the sequence and copying the frame under one lock lets concurrent callers
        // and the sender each take a distinct number paired with a consistent frame, e.g. 254→255,
        // then 255→1.
        val packetInput = synchronized(framesLock) {
            // Art-Net sequence runs 1..255; 0 would disable sequencing.
            sequences[output] = if (sequences[output] < 255) sequences[output] + 1 else 1
            Pair(sequences[output], frames[output].copyOf())
        }
        val packet = ArtNetPackets.artDmx(universe, packetInput.first, packetInput.second)
        send(packet, target)
    }

    /**
     * Send errors are ignored, so a dropped packet is simply replaced by the next frame.
     */
    private fun send(packet: ByteArray, target: InetAddress) {
        val datagram = DatagramPacket(packet, packet.size, target, ArtNetPackets.PORT)
        try {
            socket?.send(datagram)
        } catch (_: Exception) {
            if (!running) return
        }
    }

    private fun acquireMulticastLock() {
        val wifi = appContext.getSystemService(WifiManager::class.java) ?: return
        multicastLock = wifi.createMulticastLock("lumikit-artnet").apply {
            // Not reference-counted, so the single release in stop frees the lock however many
            // acquires occurred.
            setReferenceCounted(false)
            acquire()
        }
    }

    /**
     * Picks the first network, in allNetworks order, that has Wi-Fi transport.
     */
    private fun wifiNetwork(): Network? =
        connectivityManager().allNetworks.firstOrNull { network ->
            connectivityManager()
                .getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }

    private fun connectivityManager(): ConnectivityManager =
        requireNotNull(appContext.getSystemService(ConnectivityManager::class.java))

    private fun checkOutput(output: Int) {
        require(output in 0 until OUTPUTS)
    }

    /**
     * Returns null when either prefix cannot be derived. In broadcast mode it warns only when the
     * tablet's /24 differs from 192.168.0.
     */
    private fun subnetWarning(localIp: String, selectedTarget: String?): String? {
        val localPrefix = ArtNetPackets.prefix24(localIp) ?: return null
        if (selectedTarget == null) {
            return if (localPrefix != "192.168.0") {
                "O broadcast sai na rede $localPrefix.x do tablet. A PRO X4 de fábrica está em 192.168.0.30 e precisa estar nessa mesma faixa. Não é redirecionamento de porta."
            } else {
                null
            }
        }
        val targetPrefix = ArtNetPackets.prefix24(selectedTarget) ?: return null
        return if (localPrefix != targetPrefix) {
            "O tablet está em $localIp e o destino está em $selectedTarget. Os dois precisam da mesma faixa, por exemplo 192.168.0.x. Não é redirecionamento de porta."
        } else {
            null
        }
    }

    companion object {
        const val OUTPUTS = 4
        private const val FRAME_PERIOD_MS = 33L
        private const val POLL_PERIOD_MS = 3_000L
    }
}
