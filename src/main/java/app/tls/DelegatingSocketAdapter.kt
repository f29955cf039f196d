/*
 * Wraps a factory so that an adapter is created only once a socket the factory accepts appears.
 * Protocol queries and TLS setup are then forwarded to that adapter. Until that happens, both
 * calls do nothing and selectedProtocol returns null.
 */
package app.tls

import javax.net.ssl.SSLSocket
import okhttp3.Protocol

class DelegatingSocketAdapter(private val factory: SocketAdapterFactory) : SocketAdapter {
    interface SocketAdapterFactory {
        fun matchesSocket(sslSocket: SSLSocket): Boolean
        fun createAdapter(sslSocket: SSLSocket): SocketAdapter
    }

    /**
     * Stays null until a matching socket is seen. Once set, it is reused for every later socket
     * without asking the factory again.
     */
    private var delegate: SocketAdapter? = null
    // Creates the delegate on first use with a socket the factory accepts.
    @Synchronized
    private fun lazyDelegate(sslSocket: SSLSocket): SocketAdapter? {

        if (this.delegate == null && this.factory.matchesSocket(sslSocket)) {
            this.delegate = this.factory.createAdapter(sslSocket)
        }

        return this.delegate
    }

    override fun isSupported(): Boolean {
        // Always true. Whether a given socket can be handled is decided per socket through the
        // factory.
        return true
    }

    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return factory.matchesSocket(sslSocket)
    }

    override fun selectedProtocol(sslSocket: SSLSocket): String? {
        return this.lazyDelegate(sslSocket)?.selectedProtocol(sslSocket)
    }

    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        this.lazyDelegate(sslSocket)?.configureTls(sslSocket, hostname, protocols)
    }
}
