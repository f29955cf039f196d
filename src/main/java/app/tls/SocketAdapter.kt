package app.tls

import javax.net.ssl.SSLSocket
import okhttp3.Protocol

/**
 * A platform-specific TLS backend that can configure and query TLS sockets.
 */
interface SocketAdapter {
    fun isSupported(): Boolean
    fun matchesSocket(sslSocket: SSLSocket): Boolean
    /**
     * May return null, as when the adapter does not handle the socket.
     */
    fun selectedProtocol(sslSocket: SSLSocket): String?
    fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>)
}
