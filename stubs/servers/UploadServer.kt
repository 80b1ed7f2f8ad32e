// Stand-in for the image upload host https://api.upload-host.example/upload.php (ImageSyncWorker and
// the party/EMI photo uploaders): stores the image of each multipart POST (part "image" or "file") in
// target/stub-servers/uploads and answers {"status":"success","url":"https://<host>/files/<name>"},
// serving the same bytes back at that URL.
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import javax.net.ssl.SSLContext

object UploadServer {
    const val HOST = "api.upload-host.example"
    private val dir = File("target/stub-servers/uploads")

    /**
     * Serves HTTPS on port 443 of the first free loopback address (another build may hold 127.0.0.1)
     * with the JVM's default key store, and maps [HOST] to that address in the JVM's hosts file
     * (`-Djdk.net.hosts.file`), which the JVM reads at each lookup.
     */
    fun start() {
        val server = (1..50).firstNotNullOf { n ->
            try {
                HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.$n"), 443), 0)
            } catch (e: BindException) {
                null
            }
        }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/upload.php", ::upload)
        server.createContext("/files/", ::serve)
        server.start()
        dir.mkdirs()
        File(System.getProperty("jdk.net.hosts.file")).writeText("${server.address.address.hostAddress} $HOST\n")
    }

    private fun upload(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        val image = boundary?.takeIf { it.isNotEmpty() }?.let { imagePart(exchange.requestBody.readBytes(), it) }
        if (exchange.requestMethod != "POST" || image == null) {
            return reply(exchange, 400, """{"status":"error","message":"no image part"}""".toByteArray())
        }
        val name = UUID.randomUUID().toString() + File(image.first).extension.let { if (it.isEmpty()) "" else ".$it" }
        File(dir, name).writeBytes(image.second)
        val url = "https://${exchange.requestHeaders.getFirst("Host") ?: HOST}/files/$name"
        reply(exchange, 200, """{"status":"success","url":"$url"}""".toByteArray())
    }

    private fun serve(exchange: HttpExchange) {
        val file = File(dir, File(exchange.requestURI.path).name)
        if (file.isFile) reply(exchange, 200, file.readBytes()) else reply(exchange, 404, ByteArray(0))
    }

    /** The file name and bytes of the part named "image" or "file" of a multipart/form-data body. */
    private fun imagePart(body: ByteArray, boundary: String): Pair<String, ByteArray>? {
        // ISO-8859-1 maps each byte to one char and back, so the image bytes come through unchanged
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val headers = part.substringBefore("\r\n\r\n", "")
            val name = Regex("\\bname=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != "image" && name != "file") continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: ""
            return fileName to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }

    internal fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
