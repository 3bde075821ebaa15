// Stand-in for the stations' streaming servers, which can't be reached here: serves each station's
// path over HTTP on loopback, at the links' port, as a generated PCM WAV tone, a pitch for each.
package stream

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

class StubStreamServer(vararg links: String) : Closeable {

    /** The paths asked for, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val server = URI(links.first()).let { HttpServer.create(InetSocketAddress(it.host, it.port), 0) }

    init {
        links.forEachIndexed { i, link ->
            val wav = tone(440.0 * (i + 1))
            server.createContext(URI(link).path) { exchange ->
                requests += exchange.requestURI.path
                exchange.responseHeaders.add("Content-Type", "audio/wav")
                exchange.sendResponseHeaders(200, wav.size.toLong())
                exchange.responseBody.use { it.write(wav) }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Ten seconds of 16-bit mono PCM at 8 kHz. */
    private fun tone(hz: Double): ByteArray {
        val rate = 8000
        val samples = rate * 10
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (n in 0 until samples) wav.putShort((8000 * sin(2 * PI * hz * n / rate)).toInt().toShort())
        return wav.array()
    }
}
