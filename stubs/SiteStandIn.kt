// Stand-in for the web site https://beer-map.example, which cannot be had here: a small HTTPS
// server on 127.0.0.1:443 that serves the files of one folder (the update descriptor
// api/verze.php, images for notifications) and answers 404 for anything else. The test JVM points
// beer-map.example at 127.0.0.1 (-Djdk.net.hosts.file) and trusts the build's self-signed key for
// it through javax.net.ssl.trustStore, the same file this server takes its key from.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Serves from construction on: each request path resolves to a canonical file, which is sent whole
 * with 200 if it lies under the root, or answered 404 with no body otherwise; close stops without
 * delay.
 */
class SiteStandIn(folder: File) : AutoCloseable {
    private val root = folder.canonicalFile
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            val body = if (file.isFile && file.startsWith(root)) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    override fun close() = server.stop(0)

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}
