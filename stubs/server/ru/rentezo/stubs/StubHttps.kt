// Stand-in: HTTPS listener for the stand-in servers of this folder, on the loopback address that
// stubs/hosts gives their name, with the certificate that stubs/certs.sh makes.
package ru.rentezo.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubHttps {
    fun listen(address: String, port: Int = 443): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        val path = System.getProperty("stubs.keystore") ?: "target/stubs/server.p12"
        File(path).inputStream().use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(address, port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
        }
    }
}
