/*
 * Stand-in for the site that publishes the app's updates: an HTTP server on loopback that serves
 * the release description AppUpdate reads (release.json: versionCode, versionName and the
 * package's name) and the package file beside it. Run by itself:
 *   UpdateServer <versionCode> <versionName> <package file> [port]
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(versionCode: Int, versionName: String, apk: ByteArray, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Where the release description is served. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/release.json"

    init {
        val release = """{"versionCode": $versionCode, "versionName": "$versionName", "apk": "app.apk"}"""
            .toByteArray(Charsets.UTF_8)
        serve("/release.json", "application/json", release)
        serve("/app.apk", "application/vnd.android.package-archive", apk)
        server.start()
    }

    private fun serve(path: String, type: String, body: ByteArray) {
        server.createContext(path) { exchange ->
            println("update stand-in: ${exchange.requestMethod} ${exchange.requestURI}")
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = UpdateServer(args[0].toInt(), args[1], File(args[2]).readBytes(), args.getOrNull(3)?.toInt() ?: 0)
            println("Release description at ${server.url}")
            Thread.currentThread().join()
        }
    }
}
