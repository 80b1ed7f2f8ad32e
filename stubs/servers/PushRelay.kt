// Stand-in for the push relay that NotificationUtils.sendPushNotification posts to (the pos_prefs
// setting notification_api_url): accepts the JSON POST and appends each body it receives as one line to
// target/stub-servers/push-relay.jsonl (emptied at start), where a run or a test reads what was sent.
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

object PushRelay {
    val received = File("target/stub-servers/push-relay.jsonl")

    /** Serves HTTPS on a free loopback port and returns the URL to give as notification_api_url. */
    fun start(): String {
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/send_notification.php", ::receive)
        server.start()
        received.parentFile.mkdirs()
        received.writeText("")
        return "https://localhost:${server.address.port}/send_notification.php"
    }

    private fun receive(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return UploadServer.reply(exchange, 405, ByteArray(0))
        received.appendText(String(exchange.requestBody.readBytes(), Charsets.UTF_8).replace("\n", " ") + "\n")
        UploadServer.reply(exchange, 200, """{"status":"success"}""".toByteArray())
    }
}
